/*
 * Receives callbacks when a viewport changes, resets, or its data changes.
 */
package com.altavo;

public interface ViewportListener {

    void onViewportChanged(Viewport p0, Viewport p1);

    void onReset();

    void onDataChanged(TaskCallbacks p0);
}
