/*
 * Callback contract for viewport changes; the argument is the chart's current viewport.
 */
package com.altavo;

/**
 * Told the new current viewport each time a ChartBase changes it.
 */
public interface ViewportListener2 {
    void onViewportChanged(Viewport viewport);
}
