package app.theme;

import app.resources.Amount;
import app.resources.Colors;

// Available button variants
public enum ButtonVariant {
    /**
     * Arguments run background, text, border, elevation, hover, active. Each variant passes the
     * same state color for hover and active, and all variants share Amount.buttonElevation.
     */
    PRIMARY(
        Colors.primaryBackground, Colors.primaryText, Colors.primaryBorder, Amount.buttonElevation,
        Colors.primaryState, Colors.primaryState
    ),
    SECONDARY(
        Colors.secondaryBackground, Colors.secondaryText, Colors.secondaryBorder, Amount.buttonElevation,
        Colors.secondaryState, Colors.secondaryState
    ),
    DESTRUCTIVE(
        Colors.destructiveBackground, Colors.destructiveText, Colors.destructiveBorder, Amount.buttonElevation,
        Colors.destructiveState, Colors.destructiveState
    ),
    DESTRUCTIVE_SOLID(
        Colors.destructiveSolidBackground, Colors.destructiveSolidText, Colors.destructiveSolidBorder, Amount.buttonElevation,
        Colors.destructiveSolidState, Colors.destructiveSolidState
    ),
    MINOR(
        Colors.minorBackground, Colors.minorText, Colors.minorBorder, Amount.buttonElevation,
        Colors.minorState, Colors.minorState
    ),
    INLINE(
        Colors.inlineBackground, Colors.inlineText, Colors.inlineBorder, Amount.buttonElevation,
        Colors.inlineState, Colors.inlineState
    ),
    INLINE_DESTRUCTIVE(
        Colors.inlineText, Colors.inlineText, Colors.inlineBorder, Amount.buttonElevation,
        Colors.inlineDestructiveState, Colors.inlineDestructiveState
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
     * All six parameters are int, so swapping two arguments in a constant still compiles. Keep
     * each constant in this parameter order.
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
     * For every variant defined here, this returns the same value as getHoverColor().
     */
    public final int getActiveColor() {
        return this.activeColor;
    }
}
