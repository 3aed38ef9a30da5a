package com.fenvevo.designlib.circuitui.components

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputLayout

/**
 * The design system's text field: a Material text input layout.
 */
class SumUpTextField @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : TextInputLayout(context, attrs)
