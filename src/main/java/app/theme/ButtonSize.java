package app.theme;

import com.altavo.R;

// Available button sizes
public enum ButtonSize {
    // Default button size
    DEFAULT(
        R.dimen.defaultHorizontalPadding,
        R.dimen.defaultVerticalPadding,
        R.dimen.defaultFontSize
    ),
    // Small button size
    SMALL(
        R.dimen.smallHorizontalPadding,
        R.dimen.smallVerticalPadding,
        R.dimen.smallFontSize
    ),
    // Compact button size
    COMPACT(
        R.dimen.compactHorizontalPadding,
        R.dimen.compactVerticalPadding,
        R.dimen.compactFontSize
    );
    
    // Horizontal padding
    private final int horizontalPadding;
    // Vertical padding
    private final int verticalPadding;
    // Font size
    private final int fontSize;

    /**
     * Arguments run horizontal padding, vertical padding, font size, all ints from R.dimen. A
     * swapped pair still compiles, so each constant must follow this order.
     */
    private ButtonSize(
        final int horizontalPadding,
        final int verticalPadding,
        final int fontSize
    ) {
        this.horizontalPadding = horizontalPadding;
        this.verticalPadding = verticalPadding;
        this.fontSize = fontSize;
    }

    public final int getFontSize() {
        return this.fontSize;
    }
    public final int getHorizontalPadding() {
        return this.horizontalPadding;
    }
    public final int getVerticalPadding() {
        return this.verticalPadding;
    }
}
