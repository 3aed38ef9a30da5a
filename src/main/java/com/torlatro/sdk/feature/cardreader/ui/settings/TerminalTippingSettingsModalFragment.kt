/*
 * Shows a bottom sheet where the user edits three predefined tip option values with an on-screen
 * keypad, sharing its view model with the hosting activity. Each keypad press becomes an
 * UpdateOptionValue intent carrying the index of the focused field. The view model's
 * EditPredefinedOptions state is then drawn back into the fields, their error states, their
 * accessibility text and the confirm button's enabled flag. The close and confirm buttons send
 * CancelEdit or ConfirmEdit before dismissing. The sheet opens collapsed to a peek height, and
 * focusing a field expands it.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings

import android.annotation.SuppressLint
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputEditText
import com.zalsavel.ui.components.textfield.OttoTextField
import com.torlatro.sdk.feature.cardreader.models.settings.TerminalTippingPredefinedOptionsViewModel
import com.torlatro.sdk.feature.cardreader.models.settings.TerminalTippingPredefinedOptionsViewModel.EditError
import com.torlatro.sdk.feature.cardreader.models.settings.TerminalTippingPredefinedOptionsViewModel.State
import com.torlatro.sdk.feature.cardreader.models.settings.TerminalTippingPredefinedOptionsViewModel.ViewIntent
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.util.spToPx
import com.torlatro.sdk.feature.tipping.ui.keypad.KeypadView

class TerminalTippingSettingsModalFragment : BottomSheetDialogFragment() {
    /**
     * Assigned only inside the dialog's show listener, so code that reads it, such as the focus
     * handlers, must not run before the dialog has been shown.
     */
    lateinit var behavior: BottomSheetBehavior<View>
    private val viewModel: TerminalTippingPredefinedOptionsViewModel by activityViewModels()

    private var bottomSheet: View? = null
    private lateinit var optionField1: OttoTextField
    private lateinit var optionField2: OttoTextField
    private lateinit var optionField3: OttoTextField
    private lateinit var keypad: KeypadView

    /**
     * Lazy so that it is first read after the three lateinit fields are assigned in onViewCreated;
     * its order gives the zero-based index used both when drawing state and when building keypad
     * intents.
     */
    private val optionFields by lazy { listOf(optionField1, optionField2, optionField3) }

    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        return BottomSheetDialog(requireContext(), R.style.TouchSettingsBottomSheetDialog)
    }

    /**
     * Climbs exactly three parents from the edit text, so this depends on how deeply OttoTextField
     * nests its input; it returns null if the view is not a TextInputEditText or that ancestor is
     * not an OttoTextField.
     */
    private fun getFocusedOttoTextField(view: View?): OttoTextField? {
        return (view as? TextInputEditText)?.parent?.parent?.parent as? OttoTextField
    }

    private fun setCursorDrawableColor(
        textView: TextView,
        @ColorInt color: Int,
    ) {
        // Using the same color at both ends of the gradient gives a solid fill.
        val gradientDrawable =
            GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                intArrayOf(color, color)
            )
        // The cursor is 2sp wide, converted to pixels, and as tall as the text size in pixels.
        gradientDrawable.setSize(2.spToPx(textView.context).toInt(), textView.textSize.toInt())
        textView.setTextCursorDrawable(gradientDrawable)
    }

    @SuppressLint("SoonBlockedPrivateApi")
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        // Passing 0 for both specs means UNSPECIFIED, so views measure at their natural size,
        // which gives the peek section a measured height before the sheet is laid out.
        view.measure(0, 0)
        bottomSheet = view.findViewById(R.id.tipping_pre_defined_options_root)

        dialog?.setOnShowListener { dialogInterface ->
            val bottomSheetDialog = dialogInterface as BottomSheetDialog
            val bottomSheetView = bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout
            // With cancel disabled, the back key and outside taps do not dismiss the sheet, so
            // only the close and confirm buttons end an edit.
            bottomSheetDialog.setCancelable(false)

            // Stretch the sheet to the height of the visible display frame
            behavior = BottomSheetBehavior.from(bottomSheetView)
            val layoutParams = bottomSheetView.layoutParams as ViewGroup.LayoutParams
            val window = requireActivity().window
            val decorView = window.decorView
            val displayFrame = Rect()
            decorView.getWindowVisibleDisplayFrame(displayFrame)
            // The visible display frame leaves out window areas such as the status bar, so the
            // sheet fills only the usable height.
            layoutParams.height = displayFrame.height()
            bottomSheetView.layoutParams = layoutParams

            bottomSheetView.addOnLayoutChangeListener(
                object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int,
                    ) {
                        // Removing the listener first means the peek height and collapsed state
                        // are applied once, after the first layout, and are not reset by later
                        // layouts.
                        v.removeOnLayoutChangeListener(this)
                        val peekScreen = view.findViewById<View>(R.id.tipping_pre_defined_options_sheet_peek)
                        // Collapsed, only the peek section is visible; with dragging turned off,
                        // focusing a field is the only way the sheet expands.
                        behavior.peekHeight = peekScreen.measuredHeight
                        behavior.state = BottomSheetBehavior.STATE_COLLAPSED
                        behavior.isDraggable = false
                    }
                }
            )
        }

        view.findViewById<ImageView>(R.id.tipping_pre_defined_options_sheet_close).setOnClickListener {
            // The intent is sent before dismissing so the view model drops the edit;
            // dismissAllowingStateLoss does not throw if the activity has already saved its state.
            viewModel.intent(ViewIntent.CancelEdit)
            dismissAllowingStateLoss()
        }

        val confirmButton = view.findViewById<Button>(R.id.tipping_pre_defined_options_sheet_confirm)
        confirmButton.setOnClickListener {
            viewModel.intent(ViewIntent.ConfirmEdit)
            dismissAllowingStateLoss()
        }

        optionField1 = view.findViewById(R.id.tipping_pre_defined_options_sheet_option_1)
        optionField2 = view.findViewById(R.id.tipping_pre_defined_options_sheet_option_2)
        optionField3 = view.findViewById(R.id.tipping_pre_defined_options_sheet_option_3)

        optionFields.forEach { optionField ->
            optionField.textInputEditText.showSoftInputOnFocus = false
            // The cursor takes the highlight color while the field has focus and the disabled
            // color once it loses focus.
            optionField.textInputEditText.setOnFocusChangeListener { view, hasFocus ->
                setCursorDrawableColor(
                    optionField.editTextView,
                    ContextCompat.getColor(requireContext(), if (hasFocus) R.color.iconHighlight else R.color.iconDisabled)
                )

                if (hasFocus) {
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        }

        keypad = view.findViewById(R.id.tipping_pre_defined_options_sheet_keypad)
        keypad.setAction(KeypadView.Action.BACK)
        keypad.setKeypadMode(KeypadView.Mode.DOUBLE_ZERO)

        viewModel.state.observe(viewLifecycleOwner) { state ->
            when (state) {
                is State.EditPredefinedOptions -> {
                    // zip stops at the shorter list, so at most three options are drawn; index is
                    // zero-based, while entryNumber is the one-based number shown to the user.
                    state.modifiedOptions.zip(optionFields).forEachIndexed { index, entry ->
                        val entryNumber = index + 1
                        val (value, field) = entry
                        // A null value shows as an empty field.
                        val text = value?.toString() ?: ""

                        field.setTextValue(text)
                        field.contentDescription =
                            getString(R.string.touch_settings_tipping_modal_field_content_desc, value, entryNumber)

                        // Puts the caret at the end after the text is replaced, so the next keypad
                        // digit lands after the existing ones.
                        if (field.hasFocus()) {
                            field.textInputEditText.setSelection(value?.toString()?.length ?: 0)
                        }

                        // editErrors is read with the same index as the option, so it needs an
                        // entry for each drawn field.
                        when (state.editErrors[index]) {
                            EditError.NONE -> {
                                field.resetToDefault()
                                field.contentDescription =
                                    getString(R.string.touch_settings_tipping_predefined_option_content_desc, entryNumber, value)
                            }
                            EditError.EMPTY -> {
                                val errorMessage = getString(R.string.touch_settings_tipping_modal_field_error)
                                field.setErrorState(errorMessage)
                                field.contentDescription = errorMessage
                            }
                            EditError.GRATUITY_TOO_LOW -> {
                                val errorMessage = getString(
                                    R.string.touch_settings_tipping_gratuity_too_low,
                                    state.maxPercentage
                                )
                                field.setErrorState(errorMessage)
                                field.contentDescription = errorMessage
                            }
                            EditError.GRATUITY_TOO_HIGH -> {
                                val errorMessage = getString(
                                    R.string.touch_settings_tipping_gratuity_too_high,
                                    state.maxPercentage
                                )
                                field.setErrorState(errorMessage)
                                field.contentDescription = errorMessage
                            }
                        }
                    }

                    // all returns true on an empty list, so confirm is enabled when no errors are
                    // reported and disabled if any field is in error.
                    confirmButton.isEnabled = state.editErrors.all { it == EditError.NONE }
                }
                else -> Unit
            }
        }

        keypad.setKeyPadPressListener { keypadAction ->
            val focusedEditTextField = view.findFocus() as? TextInputEditText
            val ottoTextField = getFocusedOttoTextField(focusedEditTextField)

            if (ottoTextField != null) {
                // Maps the field to its position by view id; for example, focus in the second
                // field gives 1, and an id outside the three gives -1.
                val editIndex = optionFields.map { it.id }.indexOf(ottoTextField.id)
                viewModel.intent(ViewIntent.UpdateOptionValue(keypadAction.type, editIndex, keypadAction.value))
            }
        }
    }

    /**
     * Inflates the layout whose views onViewCreated then finds and wires up.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.modal_fragment_tipping_settings, container, false)

    companion object {
        val TAG = "TerminalTippingSettingsModalFragment"

        // Takes no arguments, because all edit data comes from the activity-scoped view model.
        fun newInstance() = TerminalTippingSettingsModalFragment()
    }
}
