/*
 * Maps data coordinates to screen pixels and back for a chart, and keeps its visible range inside
 * set limits. setDimensions fixes the pixel bounds, setInsets shrinks the drawable chartRect, and
 * setMaxViewport with zoomFactor fixes the widest and narrowest allowed ranges. applyViewport,
 * applyViewportCopy, scrollTo and setZoomFactor all go through clampAndSetViewport, which changes
 * currentViewport in place and then tells the listener. The conversions read chartRect and
 * currentViewport as they are at call time, with data y growing upward and screen y downward.
 */
package com.altavo;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

public class ChartBase {
    protected int width, height;
    protected float minViewportWidth, minViewportHeight;
    /**
     * The smallest allowed viewport is the max viewport divided by this on each axis, so 20 allows
     * one twentieth of the full range.
     */
    protected float zoomFactor = 20;
    protected Rect chartRect = new Rect();
    /**
     * Holds a rectangle rather than margins: it starts as a copy of bounds and setInsets pulls it
     * inward.
     */
    protected Rect insets = new Rect();
    protected Rect bounds = new Rect();
    protected Viewport currentViewport = new Viewport();
    protected Viewport maxViewport = new Viewport();
    /**
     * Never null, because setViewportListener swaps null for a no-op, so clampAndSetViewport calls
     * it without a check.
     */
    protected ViewportListener2 viewportListener = new NoOpViewportListener();

    private void updateMinViewport() {
        this.minViewportWidth = this.maxViewport.width() / this.zoomFactor;
        this.minViewportHeight = this.maxViewport.height() / this.zoomFactor;
    }

    public float toPixelX(float x) {
        // Scale is pixels per data unit; e.g. chartRect 400 px wide from left 100, viewport from 0
        // spanning 10 units, x = 5 gives 5 * 40 = 200, so pixel 300.
        float px = (x - this.currentViewport.left) * (this.chartRect.width() / this.currentViewport.width());
        return ((float) this.chartRect.left) +  px;
    }

    public float toPixelY(float y) {
        float py = (y - this.currentViewport.bottom) * (this.chartRect.height() / this.currentViewport.height());
        // Subtracted from the bottom because screen y grows downward: the viewport bottom lands on
        // chartRect.bottom and larger data values move up.
        return ((float) this.chartRect.bottom) - py;
    }

    public void getMaxPixels (Point ref) {
        float rw = (float) this.chartRect.width();
        float cw = this.currentViewport.width();
        float mw = this.maxViewport.width();

        float rh = (float) this.chartRect.height();
        float ch = this.currentViewport.height();
        float mh = this.maxViewport.height();

        // Pixel size the whole max viewport would take at the current zoom, truncated to int; e.g.
        // max width 100, current width 10 and 400 px give 4000.
        int px = (int) (mw * rw / cw);
        int py =  (int) (mh * rh / ch);

        ref.set(px, py);
    }

    public void clampAndSetViewport(float left, float top, float right, float bottom) {
        float currentWidth = right - left;
        // A too-narrow request is widened to the minimum, anchored on left, then slid back inside
        // the max viewport; e.g. min 5, left 98, right 99, max right 100 gives right 103, then 95
        // to 100.
        if (currentWidth < this.minViewportWidth) {
            right = left + this.minViewportWidth;
            if (left < this.maxViewport.left) {
                left = this.maxViewport.left;
                right = left + this.minViewportWidth;
            } else if (right > this.maxViewport.right) {
                right = this.maxViewport.right;
                left = right - this.minViewportWidth;
            }
        }

        float currentHeight = top - bottom;
        if (currentHeight < this.minViewportHeight) {
            bottom = top - this.minViewportHeight;
            if (top > this.maxViewport.top) {
                top = this.maxViewport.top;
                bottom = top - this.minViewportHeight;
            } else if (bottom < this.maxViewport.bottom) {
                bottom = this.maxViewport.bottom;
                top = bottom + this.minViewportHeight;
            }
        }

        // A request at least the minimum size that overshoots is cut at the edges rather than
        // shifted, so it shrinks.
        this.currentViewport.left = Math.max(this.maxViewport.left, left);
        this.currentViewport.top = Math.min(this.maxViewport.top, top);
        this.currentViewport.right = Math.min(this.maxViewport.right, right);
        this.currentViewport.bottom = Math.max(this.maxViewport.bottom, bottom);

        // Runs on every call, even when nothing changed, and receives the live currentViewport
        // object.
        this.viewportListener.onViewportChanged(this.currentViewport);
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    public Rect getChartRect() {
        return this.chartRect;
    }

    public Rect getInsets() {
        return this.insets;
    }

    public Viewport getCurrentViewport() {
        return this.currentViewport;
    }

    public float getZoomFactor() {
        return this.zoomFactor;
    }

    public Viewport getMaxViewport() {
        return this.maxViewport;
    }

    public Viewport getViewport() {
        return this.currentViewport;
    }

    public void setInsets(int left, int top, int right, int bottom) {
        // Amounts add up across calls: two calls with left 10 move insets.left by 20, until
        // resetRects or setDimensions copies bounds back.
        this.insets.left += left;
        this.insets.top += top;
        this.insets.right -= right;
        this.insets.bottom -= bottom;
        this.setChartInsets(left, top, right, bottom);
    }

    public void setChartInsets(int left, int top, int right, int bottom) {
        this.chartRect.left += left;
        this.chartRect.top += top;
        this.chartRect.right -= right;
        this.chartRect.bottom -= bottom;
    }

    public boolean isPointInside(float x, float y, float padding) {
        return ((x >= (((float) this.chartRect.left) - padding)) && (x <=
                (((float) this.chartRect.right) + padding))) && ((y <= (((float) this.chartRect.bottom) + padding)) &&
                (y >= (((float) this.chartRect.top) - padding)));
    }

    public boolean pixelToData(float x, float y, PointF out) {
        if (!this.chartRect.contains((int) x, (int) y)) {
            return false;
        }
        // Inverse of toPixelX and toPixelY; e.g. bottom 500, height 400, viewport from 0 spanning
        // 10, y = 300 gives (-200) * 10 / -400 = 5.
        out.set(
            this.currentViewport.left + (x - this.chartRect.left) * this.currentViewport.width() / this.chartRect.width(),
            this.currentViewport.bottom + (y - this.chartRect.bottom) * this.currentViewport.height() / -this.chartRect.height()
        );
        return true;
    }

    public void resetRects() {
        this.insets.set(this.bounds);
        this.chartRect.set(this.bounds);
    }

    public void setDimensions(int width, int height, int left, int top, int right, int bottom) {
        this.width = width;
        this.height = height;
        // right and bottom are distances from the far edges; e.g. width 1080 with right 20 puts
        // bounds.right at 1060.
        this.bounds.set(left, top, width - right, height - bottom);
        this.insets.set(this.bounds);
        // This discards earlier insets, so setInsets has to follow setDimensions.
        this.chartRect.set(this.bounds);
    }

    public void applyViewport(float left, float top, float right, float bottom) {
        this.clampAndSetViewport(left, top, right, bottom);
    }

    public void applyViewportCopy(Viewport viewport) {
        this.clampAndSetViewport(viewport.left, viewport.top, viewport.right, viewport.bottom);
    }

    public void setMaxViewport(float left, float top, float right, float bottom) {
        this.maxViewport.set(left, top, right, bottom);
        // Only the minimum sizes are recomputed; the current viewport is not clamped to the new
        // bounds until the next apply, scroll or zoom call.
        this.updateMinViewport();
    }

    public void setMaxViewportFrom(Viewport viewport) {
        this.setMaxViewport(viewport.left, viewport.top, viewport.right, viewport.bottom);
    }

    public void setZoomFactor(float factor) {
        // Values below 1 become 1, keeping the minimum viewport no larger than the max viewport.
        this.zoomFactor = factor < 1.0F ? 1.0F : factor;
        this.updateMinViewport();
        this.applyViewportCopy(this.currentViewport);
    }

    public void setViewportListener(ViewportListener2 viewportListener) {
        if (viewportListener == null) {
            this.viewportListener = new NoOpViewportListener();
        } else {
            this.viewportListener = viewportListener;
        }
    }

    public void scrollTo(float x, float y) {
        float currentWidth = this.currentViewport.width();
        float currentHeight = this.currentViewport.height();

        // x is the new left and y the new top, bounded so the viewport at its current size fits;
        // e.g. max 0 to 100, width 10, x = 95 becomes 90.
        x = Math.max(this.maxViewport.left, Math.min(x, this.maxViewport.right - currentWidth));
        y = Math.max(this.maxViewport.bottom + currentHeight, Math.min(y, this.maxViewport.top));

        this.clampAndSetViewport(x, y, x + currentWidth, y - currentHeight);
    }
}
