package com.altavo;

/**
 * The renderer a new ChartConfig starts with.
 */
public class DefaultRenderer implements Renderer {
}
