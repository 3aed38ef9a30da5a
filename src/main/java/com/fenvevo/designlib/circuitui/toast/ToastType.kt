/*
 * The two toast kinds, and ToastFactory picks a background colour for each.
 */
package com.fenvevo.designlib.circuitui.toast

/** Notify tells of something; Confirm tells that something went well. */
enum class ToastType {
    Notify,
    Confirm,
}
