/*
 * Presents a bottom sheet that offers high contrast and, when supported, spoken content, and
 * reports either the chosen mode or a dismissal to a listener. newInstance keeps only whether
 * Speech is supported, and onViewCreated reads that flag to wire up or hide the speech row. The
 * selectedAccessibility flag is set before dismissing, so the hidden-state callback does not also
 * report a dismissal after a pick. Callers set the listener through setListener; while it is null,
 * events are dropped.
 */
package com.torlatro.sdk.feature.tipping.ui

import toolbar.displayToolbar
import android.os.Bundle
import android.view.View
import android.widget.Button
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zalsavel.ui.components.modal.BaseModalFragment
import com.zalsavel.ui.components.modal.ModalType
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType

/**
 * Bottom sheet that lets the user pick an accessibility mode.
 */
class AccessibilityBottomSheet : BaseModalFragment() {

    private lateinit var highContrastButton: View
    private lateinit var spokenContentButton: View
    private lateinit var cancelButton: Button
    private var listener: AccessibilityBottomSheetListener? = null
    /**
     * Set to true once a mode is picked, so the STATE_HIDDEN branch below skips onDismiss; nothing
     * resets it for the life of the fragment.
     */
    private var selectedAccessibility = false
    override val modalType = ModalType.MODAL_BOTTOM_SHEET

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        enableBottomSheetBehavior(false)

        setMergeContentLayout(R.layout.accessibility_selection_layout)

        highContrastButton = view.findViewById(R.id.row_high_contrast)
        spokenContentButton = view.findViewById(R.id.row_speech)
        cancelButton = view.findViewById(R.id.cancel_button)

        highContrastButton.setOnClickListener {
            listener?.onDialogSelectAccessibilityMode(AccessibilityModeType.HighContrast)
            selectedAccessibility = true
            dismissAllowingStateLoss()
        }

        // Missing arguments, as when the fragment is not built through newInstance, default to
        // false and hide the speech row.
        val isTalkbackAvailable = arguments?.getBoolean(IS_TALK_BACK_AVAILABLE) ?: false

        if (isTalkbackAvailable) {
            spokenContentButton.setOnClickListener {
                listener?.onDialogSelectAccessibilityMode(AccessibilityModeType.Speech)
                selectedAccessibility = true
                dismissAllowingStateLoss()
            }
        } else {
            spokenContentButton.visibility = View.GONE
            adjustModalHeight(view, view.findViewById(R.id.dc_container))
        }

        cancelButton.setOnClickListener {
            listener?.onDismiss()
            // Clearing the listener turns the later STATE_HIDDEN onDismiss call into a no-op, so a
            // cancel reports onDismiss only once.
            listener = null
            dismissAllowingStateLoss()
        }

        addBottomSheetBehaviorCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_HIDDEN -> {
                        // A hide without a pick, such as a swipe down, counts as a dismissal;
                        // after a pick, only the mode callback has been sent.
                        if (!selectedAccessibility) {
                            listener?.onDismiss()
                        }
                        listener = null
                        dismissAllowingStateLoss()
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) { }
        })

        toolbar?.run {
            displayToolbar(false)
        }
    }

    fun setListener(listener: AccessibilityBottomSheetListener?) {
        this.listener = listener
    }

    interface AccessibilityBottomSheetListener {
        fun onDialogSelectAccessibilityMode(accessibilityMode: AccessibilityModeType)
        fun onDismiss()
    }

    companion object {
        val TAG = "AccessibilityBottomSheet"
        private const val IS_TALK_BACK_AVAILABLE = "is_talkback_available"
        /**
         * Only the presence of Speech is stored. An empty list, or one holding only HighContrast,
         * hides the speech row, while high contrast is offered in every case.
         */
        fun newInstance(supportedAccessibilityMode: List<AccessibilityModeType>): AccessibilityBottomSheet {
            return AccessibilityBottomSheet().apply {
                arguments = Bundle().apply {
                    putBoolean(
                        IS_TALK_BACK_AVAILABLE,
                        supportedAccessibilityMode.contains(AccessibilityModeType.Speech)
                    )
                }
            }
        }
    }
}
