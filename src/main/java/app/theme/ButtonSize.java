package app.theme;

import app.resources.Amount;

// Available button sizes
public enum ButtonSize {
    // Default button size
    DEFAULT(
        Amount.defaultHorizontalPadding,
        Amount.defaultVerticalPadding,
        Amount.defaultFontSize
    ),
    // Small button size
    SMALL(
        Amount.smallHorizontalPadding,
        Amount.smallVerticalPadding,
        Amount.smallFontSize
    ),
    // Compact button size
    COMPACT(
        Amount.compactHorizontalPadding,
        Amount.compactVerticalPadding,
        Amount.compactFontSize
    );
    
    // Horizontal padding
    private final int horizontalPadding;
    // Vertical padding
    private final int verticalPadding;
    // Font size
    private final int fontSize;

    /**
     * Arguments run horizontal padding, vertical padding, font size, all ints from Amount. A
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
