/*
 * Adds no behaviour to AppCompatTextView; its three constructors mirror the superclass ones, so it
 * can be created in code or inflated from XML, with or without a default style attribute.
 */
package com.altavo;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** The app's textview: the screens' layouts and code create it by this name. */
public class MTextView extends AppCompatTextView {

    public MTextView(Context context) {
        super(context);
    }

    public MTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
