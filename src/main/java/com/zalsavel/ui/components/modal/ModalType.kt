/*
 * Two presentation choices with no data attached; callers compare them by identity.
 */
package com.zalsavel.ui.components.modal

/**
 * How a modal opens on a small screen: as a sheet from the bottom or as a centred dialog. Large
 * screens always show a centred dialog.
 */
enum class ModalType {
    MODAL_BOTTOM_SHEET,
    MODAL_DIALOG,
}
