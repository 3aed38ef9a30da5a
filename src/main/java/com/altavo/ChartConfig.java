/*
 * Holds the drawing and interaction options for one chart series together with its list of moving
 * points. Every setter except setItems returns the instance so calls can be chained. The drawn
 * color is derived from the custom color when one is set and from the default color otherwise. The
 * pairs draggable/swipeable and exploded/counterClockwise are never both true after a setter runs.
 * scale and reset just forward to each item's interpolate and step.
 */
package com.altavo;

import android.graphics.PathEffect;

import java.util.ArrayList;
import java.util.List;

public class ChartConfig {
    /**
     * A customColor of 0 means none is set, and color then follows defaultColor.
     */
    private int defaultColor = ColorUtils.DEFAULT_COLOR, color = ColorUtils.DEFAULT_DERIVED_COLOR, customColor = 0, size;
    private boolean filled, labelVisible;
    private boolean animated;
    private boolean exploded, counterClockwise;
    private boolean swipeable, draggable, spinning;
    private Renderer renderer;
    private List<MovingPoint> items;
    private Shape shape;
    private int strokeWidth;
    private PathEffect pathEffect;
    private int padding;

    public ChartConfig(List<MovingPoint> items) {
        this.size = 64;
        this.strokeWidth = 3;
        this.padding = 6;
        this.filled = false;
        this.labelVisible = true;
        this.animated = true;
        this.exploded = false;
        this.counterClockwise = false;
        this.swipeable = false;
        this.draggable = false;
        this.spinning = false;
        this.shape = Shape.CIRCLE;
        this.renderer = new DefaultRenderer();
        this.items = new ArrayList<MovingPoint>();
        // A null list becomes an empty one, so scale and reset can loop without a null check.
        this.setItems(items);
    }

    public ChartConfig setLabelVisible(boolean labelVisible) {
        this.labelVisible = labelVisible;
        return this;
    }

    public ChartConfig setCustomColor(int color) {
        this.customColor = color;
        // Passing 0 clears the custom color and re-derives from defaultColor.
        if (this.customColor == 0) {
            this.color = ColorUtils.deriveColor(this.defaultColor);
        } else {
            this.color = ColorUtils.deriveColor(this.customColor);
        }
        return this;
    }

    public ChartConfig setShape(Shape shape) {
        this.shape = shape;
        return this;
    }

    /**
     * This and setSwipeable call each other. The recursion stops because only setting a flag
     * true clears the partner flag.
     */
    public ChartConfig setDraggable(boolean draggable) {
        this.draggable = draggable;
        if (this.draggable && this.swipeable) {
            this.setSwipeable(false);
        }
        return this;
    }

    public void setItems(List<MovingPoint> items) {
        if (items == null) {
            this.items = new ArrayList<MovingPoint>();
        } else {
            // The caller's list is stored as is, so later changes to it show up in scale, reset
            // and getItems.
            this.items = items;
        }
    }

    public void scale(float interpolateCoefficient) {
        for (MovingPoint point : this.items) {
            point.interpolate(interpolateCoefficient);
        }
    }

    public void reset() {
        for (MovingPoint point : this.items) {
            point.step();
        }
    }

    public int getSize() {
        return this.size;
    }

    public int getDefaultColor() {
        return this.defaultColor;
    }

    public int getColor() {
        return this.color;
    }

    public Renderer getRenderer() {
        return this.renderer;
    }

    public boolean isFilled() {
        return this.filled;
    }

    public PathEffect getPathEffect() {
        return this.pathEffect;
    }

    /**
     * Returns the chosen color itself, not the derived value getColor gives.
     */
    public int getEffectiveColor() {
        if (this.customColor == 0) {
            return this.defaultColor;
        }
        return this.customColor;
    }

    public int getPadding() {
        return this.padding;
    }

    public Shape getShape() {
        return this.shape;
    }

    public int getStrokeWidth() {
        return this.strokeWidth;
    }

    public List<MovingPoint> getItems() {
        return this.items;
    }

    public boolean isExploded() {
        return this.exploded;
    }

    public boolean isCounterClockwise() {
        return this.counterClockwise;
    }

    public boolean isAnimated() {
        return this.animated;
    }

    public boolean isLabelVisible() {
        return this.labelVisible;
    }

    public boolean isSwipeable() {
        return this.swipeable;
    }

    public boolean isSpinning() {
        return this.spinning;
    }

    public boolean isDraggable() {
        return this.draggable;
    }

    public ChartConfig setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;
        // While a custom color is set it keeps priority, so only defaultColor is stored.
        if (this.customColor == 0) {
            this.color = ColorUtils.deriveColor(this.defaultColor);
        }
        return this;
    }

    public ChartConfig setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
        if (this.swipeable && this.draggable) {
            // setDraggable(false) does not call back here, since it only clears swipeable when
            // turning draggable on.
            this.setDraggable(false);
        }
        return this;
    }

    public ChartConfig setSpinning(boolean spinning) {
        this.spinning = spinning;
        return this;
    }

    public ChartConfig setFilled(boolean filled) {
        this.filled = filled;
        return this;
    }

    public ChartConfig setExploded(boolean exploded) {
        this.exploded = exploded;
        // Turning exploded on clears counterClockwise and turning it off leaves that alone;
        // setCounterClockwise mirrors this.
        if (this.exploded) {
            this.counterClockwise = false;
        }
        return this;
    }

    public ChartConfig setCounterClockwise(boolean counterClockwise) {
        this.counterClockwise = counterClockwise;
        if (this.counterClockwise) {
            this.exploded = false;
        }
        return this;
    }

    public ChartConfig setAnimated(boolean animated) {
        this.animated = animated;
        return this;
    }
}
