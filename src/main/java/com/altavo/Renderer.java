package com.altavo;

/**
 * Draws a chart's points; ChartConfig holds one.
 */
public interface Renderer {
}
