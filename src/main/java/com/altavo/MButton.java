/*
 * Adds no behaviour to AppCompatButton; the three constructors mirror the superclass ones, so it
 * can be built in code and inflated from XML, with or without a default style attribute.
 */
package com.altavo;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/** The app's button: the screens' layouts and code create it by this name. */
public class MButton extends AppCompatButton {

    public MButton(Context context) {
        super(context);
    }

    public MButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
