/*
 * The JVM name lets Java call these as ViewExtensionsKt.visible(view) and
 * ViewExtensionsKt.invisible(view).
 */
@file:JvmName("ViewExtensionsKt")

package com.fenvevo.base.common.extensions

import android.view.View

fun View.visible() {
    visibility = View.VISIBLE
}

/** Hidden, but still taking its room. */
fun View.invisible() {
    visibility = View.INVISIBLE
}
