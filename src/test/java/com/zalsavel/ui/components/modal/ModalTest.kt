/*
 * Shows modals under Robolectric and drives their buttons. SheetModal fills the content and footer
 * of a bottom sheet in onViewCreated, after super has built the base layout. The dialog test
 * builds an OttoDialogComponent through its builder and listens for a fragment result under a
 * request key. Showing and dismissing are posted to the main looper, so idle runs them before each
 * check.
 */
package com.zalsavel.ui.components.modal

import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ModalTest {

    class SheetModal : BaseModalFragment() {
        /**
         * This type makes the base class host the content in a bottom sheet.
         */
        override val modalType = ModalType.MODAL_BOTTOM_SHEET
        var primaryClicks = 0

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            setMergeContentLayout(TextView(requireContext()).apply { text = "Content" })
            // Only the primary button gets a click handler; the secondary one has none here, yet
            // it still closes the sheet.
            setFooterPrimaryActionBtn("Confirm") { primaryClicks++ }
            setFooterSecondaryActionBtn("Cancel")
        }
    }

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun bottomSheetShowsContentAndFooterOpensAndCloses() {
        val modal = SheetModal()
        modal.show(activity.supportFragmentManager, "sheet")
        idle()

        val content = modal.getContentContainerLayout() as ViewGroup
        assertEquals("Content", (content.getChildAt(0) as TextView).text.toString())
        assertEquals(View.VISIBLE, modal.footerPrimaryActionBtn!!.visibility)
        assertEquals("Cancel", modal.footerSecondaryActionBtn!!.text.toString())
        assertTrue(modal.bottomSheetBehavior is LockableBottomSheetBehavior)
        // The sheet opens half expanded.
        assertEquals(BottomSheetBehavior.STATE_HALF_EXPANDED, modal.bottomSheetBehavior!!.state)

        modal.footerPrimaryActionBtn!!.performClick()
        assertEquals(1, modal.primaryClicks)

        // the secondary button hides the sheet, and the hidden sheet dismisses the modal
        modal.footerSecondaryActionBtn!!.performClick()
        idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("sheet"))
    }

    @Test
    fun dialogReportsWhichButtonWasClicked() {
        val results = mutableListOf<String?>()
        // The listener is bound to the activity's lifecycle and collects the CTA value from each
        // result bundle.
        activity.supportFragmentManager.setFragmentResultListener("key", activity) { _, bundle ->
            results += bundle.getString(OttoDialogComponent.BUNDLE_KEY_CTA_CLICKED)
        }
        val dialog = OttoDialogComponent.Builder(activity)
            .setRequestKey("key")
            .setTitle(android.R.string.dialog_alert_title)
            .setDescription(android.R.string.untitled)
            .setPrimaryButton("Connect")
            .setSecondaryButton(android.R.string.cancel)
            .setCancelable(false)
            .build()
        dialog.show(activity.supportFragmentManager, "dialog")
        idle()

        val alert = dialog.dialog as AlertDialog
        // setCancelable(false) is carried through to the fragment.
        assertFalse(dialog.isCancelable)
        // The positive button is the primary CTA, and clicking it posts the result and dismisses
        // the dialog.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf(OttoDialogComponent.RESULT_PRIMARY_CTA_CLICKED), results)
        // The dismissal has removed the fragment once the looper ran.
        assertNull(activity.supportFragmentManager.findFragmentByTag("dialog"))
    }
}
