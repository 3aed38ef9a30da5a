/*
 * Carries what ToastFactory needs: the colour type, the text, and whether a tap closes the toast.
 */
package com.fenvevo.designlib.circuitui.components

import com.fenvevo.designlib.circuitui.toast.ToastType

data class ToastMessage(
    val type: ToastType,
    val message: String,
    val isDismissible: Boolean,
)
