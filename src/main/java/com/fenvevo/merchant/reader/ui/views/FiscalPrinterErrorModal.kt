/*
 * Shows a vertical notification modal saying the sale was not recorded by the fiscal printer, with
 * an error image and one continue button. The base modal pulls its texts, image, layout type and
 * actions from the overrides here. Both actions only dismiss the modal.
 */
package com.fenvevo.merchant.reader.ui.views

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.fenvevo.designlib.circuitui.components.NotificationModal
import com.fenvevo.merchant.reader.R
import com.fenvevo.designlib.circuitui.modal.ModalAction
import com.fenvevo.designlib.circuitui.modal.ModalActionStyle
import com.fenvevo.designlib.circuitui.modal.NotificationModalType

/**
 * Modal telling that the sale was not recorded by the fiscal printer.
 */
class FiscalPrinterErrorModal : NotificationModal() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The single-action style is set before super.onCreateView, so it is already in place when
        // the base class builds the view.
        setSingleActionModal(ModalActionStyle.PRIMARY)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun getTitleText(): String {
        return getString(R.string.sumup_fiscal_printer_sale_not_recorded_popup_title)
    }

    override fun getDescriptionText(): String {
        return getString(R.string.sumup_fiscal_printer_sale_not_recorded_popup_subtitle)
    }

    override fun getImageDrawable(): Drawable? {
        return ContextCompat.getDrawable(requireContext(), R.drawable.ic_sp_error)
    }

    override fun getNotificationModalType(): NotificationModalType = NotificationModalType.VERTICAL

    override fun getPrimaryButtonText(): String {
        return getString(R.string.sumup_fiscal_printer_sale_not_recorded_popup_continue)
    }

    /**
     * The secondary text is empty and its action just dismisses, which matches the single
     * primary-button setup above.
     */
    override fun getSecondaryButtonText(): String = ""

    override fun getPrimaryButtonAction() = object : ModalAction {
        override fun onAction() {
            dismiss()
        }
    }

    override fun getSecondaryButtonAction() = object : ModalAction {
        override fun onAction() {
            dismiss()
        }
    }
}
