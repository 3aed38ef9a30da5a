/*
 * ViewportListener2 that ignores every viewport change it receives.
 */
package com.altavo;

public class NoOpViewportListener implements ViewportListener2 {
    @Override
    public void onViewportChanged(Viewport vp) {
    }
}
