/*
 * Maps each button style to Android resource ids for its background, text and border colours, its
 * elevation dimension, and its hover and pressed colours. The getters return these ids, not
 * resolved colours or pixel sizes, so callers look the values up through the resources. Every
 * constant takes all six values, and no variant leaves one unset.
 */
package app.theme;

import com.altavo.R;

// Available button variants
public enum ButtonVariant {
    /**
     * Arguments run background, text, border, elevation, hover, active. Each variant passes the
     * same state color for hover and active, and all variants share R.dimen.buttonElevation.
     */
    PRIMARY(
        R.color.primaryBackground, R.color.primaryText, R.color.primaryBorder, R.dimen.buttonElevation,
        R.color.primaryState, R.color.primaryState
    ),
    SECONDARY(
        R.color.secondaryBackground, R.color.secondaryText, R.color.secondaryBorder, R.dimen.buttonElevation,
        R.color.secondaryState, R.color.secondaryState
    ),
    DESTRUCTIVE(
        R.color.destructiveBackground, R.color.destructiveText, R.color.destructiveBorder, R.dimen.buttonElevation,
        R.color.destructiveState, R.color.destructiveState
    ),
    DESTRUCTIVE_SOLID(
        R.color.destructiveSolidBackground, R.color.destructiveSolidText, R.color.destructiveSolidBorder, R.dimen.buttonElevation,
        R.color.destructiveSolidState, R.color.destructiveSolidState
    ),
    MINOR(
        R.color.minorBackground, R.color.minorText, R.color.minorBorder, R.dimen.buttonElevation,
        R.color.minorState, R.color.minorState
    ),
    INLINE(
        R.color.inlineBackground, R.color.inlineText, R.color.inlineBorder, R.dimen.buttonElevation,
        R.color.inlineState, R.color.inlineState
    ),
    /**
     * Reuses INLINE's background, text and border ids and differs only in its state colour for
     * hover and active.
     */
    INLINE_DESTRUCTIVE(
        R.color.inlineBackground, R.color.inlineText, R.color.inlineBorder, R.dimen.buttonElevation,
        R.color.inlineDestructiveState, R.color.inlineDestructiveState
    );
    
    // Button background color
    private final int background;
    // Button text color
    private final int textColor;
    // Border color
    private final int borderColor;
    // Elevation
    private final int elevation;
    // Hover state color
    private final int hoverColor;
    // Active (pressed) state color
    private final int activeColor;
    
    /**
     * Fields are assigned one-to-one from the arguments with no checks. A constant whose ids are
     * listed in the wrong order compiles and silently gives wrong colours.
     */
    private ButtonVariant(
        final int background,
        final int textColor,
        final int borderColor,
        final int elevation,
        final int hoverColor,
        final int activeColor
    ) {
        this.background = background;
        this.textColor = textColor;
        this.borderColor = borderColor;
        // Elevation holds a dimension id, while the other five fields hold colour ids.
        this.elevation = elevation;
        this.hoverColor = hoverColor;
        this.activeColor = activeColor;
    }

    public final int getTextColor() {
        return this.textColor;
    }
    public final int getHoverColor() {
        return this.hoverColor;
    }
    public final int getBorderColor() {
        return this.borderColor;
    }
    public final int getBackground() {
        return this.background;
    }
    public final int getElevation() {
        return this.elevation;
    }
    /**
     * Each constant passes one state colour twice, so getActiveColor and getHoverColor return the
     * same id for every variant.
     */
    public final int getActiveColor() {
        return this.activeColor;
    }
}
