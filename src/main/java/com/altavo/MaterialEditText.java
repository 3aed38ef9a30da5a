/*
 * Has only the attribute-set constructor, so it is created by inflating a layout.
 */
package com.altavo;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An input field whose text can also be shown as its hint, so that it stays in view when the
 * field is cleared.
 */
public class MaterialEditText extends AppCompatEditText {

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A hint shows only while the text is empty, so after the field is cleared the last value
     * stays visible.
     */
    public void setBothText(CharSequence text) {
        setText(text);
        setHint(text);
    }
}
