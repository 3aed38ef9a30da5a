/*
 * Visibility shortcuts for any view.
 */
package com.fenvevo.designlib.circuitui.views

import android.view.View

/**
 * Undoes hide.
 */
fun View.show() {
    visibility = View.VISIBLE
}

/** Hidden views take no room. */
fun View.hide() {
    visibility = View.GONE
}
