/*
 * Resolves the theme's selectableItemBackground once at construction and sets it as the frame's
 * foreground, so the touch feedback draws over the child.
 */
package com.altavo;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Wraps one view and shows the platform's ripple over it when it is touched.
 */
public class MaterialRippleLayout extends FrameLayout {

    public MaterialRippleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedValue ripple = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
        setForeground(context.getDrawable(ripple.resourceId));
    }

    public View getChildView() {
        // The first child, or null when the frame has none yet.
        return getChildAt(0);
    }
}
