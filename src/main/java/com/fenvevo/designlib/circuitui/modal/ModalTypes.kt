/*
 * Small types for a modal's buttons and layout, and each enum holds a single value.
 */
package com.fenvevo.designlib.circuitui.modal

/** What a modal's button does. */
fun interface ModalAction {
    fun onAction()
}

enum class ModalActionStyle {
    PRIMARY,
}

/** How a notification modal lays out its image, texts and buttons: VERTICAL stacks them. */
enum class NotificationModalType {
    VERTICAL,
}
