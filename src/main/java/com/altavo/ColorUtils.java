/*
 * Holds a chart's default colour and derives a darker variant by scaling its HSV value channel.
 */
package com.altavo;

import android.graphics.Color;

/**
 * A chart's colours: the default one and the darker form drawn for it.
 */
public class ColorUtils {
    public static final int DEFAULT_COLOR = Color.parseColor("#33B5E5");
    /**
     * Static fields initialise in order, so DEFAULT_COLOR is already set when this calls
     * deriveColor.
     */
    public static final int DEFAULT_DERIVED_COLOR = deriveColor(DEFAULT_COLOR);

    /** The colour with its brightness cut by a tenth, alpha kept. */
    public static int deriveColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // A value of 0.9 becomes 0.81; hue and saturation are untouched.
        hsv[2] *= 0.9f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
