/*
 * Mutable rectangle in data coordinates, replaced as a whole through set.
 */
package com.altavo;

/**
 * A chart's visible data range. Data y grows upward, so top is above bottom.
 */
public class Viewport {
    public float left, top, right, bottom;

    public float width() {
        return right - left;
    }

    /**
     * Positive while top is above bottom, e.g. top 10 and bottom 2 give 8.
     */
    public float height() {
        return top - bottom;
    }

    public void set(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
