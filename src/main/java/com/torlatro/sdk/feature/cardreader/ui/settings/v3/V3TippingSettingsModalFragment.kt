/*
 * Shows a bottom sheet where the user edits three predefined tip options with an in-app keypad
 * instead of the soft keyboard. A keypad press is sent as an UpdateOptionValue intent to the
 * activity-scoped view model, addressed by the index of the focused field. The view model's
 * EditPredefinedOptions state comes back through the observer, which rewrites each field's text,
 * cursor, error message and accessibility text. The confirm button is enabled only while no field
 * has an error. The sheet is sized and collapsed in the dialog's show listener, which is also
 * where behavior is assigned, so the focus handler's expand call depends on the dialog having been
 * shown first.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings.v3

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputEditText
import com.zalsavel.ui.components.textfield.OttoTextField
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingPredefinedOptionsViewModel
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.tipping.ui.keypad.KeypadView

class V3TippingSettingsModalFragment : BottomSheetDialogFragment() {
    private var bottomSheet: View? = null
    private val viewModel by activityViewModels<V3TippingPredefinedOptionsViewModel>()
    /**
     * Lazy, so the list is built on first use, after onViewCreated assigns the three lateinit
     * fields; reading it earlier would throw UninitializedPropertyAccessException.
     */
    private val optionFields by lazy { listOf(optionField1, optionField2, optionField3) }
    /**
     * Assigned only inside the show listener; any read before the dialog is shown throws.
     */
    internal lateinit var behavior: BottomSheetBehavior<View>
    private lateinit var optionField1: OttoTextField
    private lateinit var optionField2: OttoTextField
    private lateinit var optionField3: OttoTextField
    private lateinit var keypad: KeypadView

    override fun onCreateDialog(savedInstanceState: Bundle?) =
        BottomSheetDialog(requireContext(), R.style.TouchSettingsBottomSheetDialog)

    // The inner edit text sits three levels below its OttoTextField
    private fun getFocusedOttoTextField(focusedView: View?): OttoTextField? {
        // Returns null when the focused view is not a TextInputEditText or the ancestor at that
        // depth is not an OttoTextField.
        return (focusedView as? TextInputEditText)?.parent?.parent?.parent as? OttoTextField
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.modal_fragment_tipping_settings, container, false)
    }

    @SuppressLint("SoonBlockedPrivateApi")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Measures the inflated tree with no size limits, so its views have measured sizes before
        // the sheet is first laid out.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

        bottomSheet = view.findViewById(R.id.tipping_pre_defined_options_root)
        dialog?.setOnShowListener { di ->
            val c = di as BottomSheetDialog
            val sheet = c.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout
            // Back press and outside taps cannot dismiss the sheet, so it closes only through the
            // close or confirm button, and each sends its intent first.
            c.setCancelable(false)
            behavior = BottomSheetBehavior.from(sheet)
            val layoutParams = sheet.layoutParams as ViewGroup.LayoutParams
            val decorView = requireActivity().window.decorView
            val rect = Rect()
            // The visible display frame leaves out system bars; for example, a 2000 px tall window
            // with an 80 px status bar gives a sheet height of 1920 px.
            decorView.getWindowVisibleDisplayFrame(rect)
            layoutParams.apply {
                height = rect.height()
            }
            sheet.layoutParams = layoutParams
            sheet.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    changedView: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // Removed on the first call, so the peek setup runs once; if it ran on every
                    // layout, each relayout would collapse the sheet again after a focus change
                    // expanded it.
                    changedView.removeOnLayoutChangeListener(this)
                    val peek = view.findViewById<View>(R.id.tipping_pre_defined_options_sheet_peek)
                    // The collapsed sheet shows exactly the measured height of the peek section.
                    behavior.peekHeight = peek.measuredHeight
                    behavior.state = BottomSheetBehavior.STATE_COLLAPSED
                    behavior.isDraggable = false
                }
            })
        }

        view.findViewById<ImageView>(R.id.tipping_pre_defined_options_sheet_close).setOnClickListener {
            viewModel.intent(V3TippingPredefinedOptionsViewModel.ViewIntent.CancelEdit)
            // Allows dismissal even after the fragment's state has been saved, where a plain
            // dismiss would throw.
            dismissAllowingStateLoss()
        }

        val button =
            view.findViewById<Button>(R.id.tipping_pre_defined_options_sheet_confirm).apply {
                setOnClickListener {
                    viewModel.intent(V3TippingPredefinedOptionsViewModel.ViewIntent.ConfirmEdit)
                    dismissAllowingStateLoss()
                }
            }

        optionField1 = view.findViewById(R.id.tipping_pre_defined_options_sheet_option_1)
        optionField2 = view.findViewById(R.id.tipping_pre_defined_options_sheet_option_2)
        optionField3 = view.findViewById(R.id.tipping_pre_defined_options_sheet_option_3)

        optionFields.forEach { field ->
            field.textInputEditText.showSoftInputOnFocus = false
            field.textInputEditText.setOnFocusChangeListener { view, hasFocus ->
                setCursorDrawableColor(
                    field.editTextView,
                    ContextCompat.getColor(
                        requireContext(),
                        if (hasFocus) R.color.iconHighlight else R.color.iconDisabled
                    )
                )
                if (hasFocus) {
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        }

        keypad = view.findViewById(R.id.tipping_pre_defined_options_sheet_keypad)
        keypad.setAction(KeypadView.Action.BACK)
        keypad.setKeypadMode(KeypadView.Mode.DOUBLE_ZERO)

        viewModel.state.observe(viewLifecycleOwner) { viewModelState ->
            if (viewModelState is V3TippingPredefinedOptionsViewModel.State.EditPredefinedOptions) {
                // zip pairs options and fields by position and stops at the shorter list, so
                // options past the third are ignored, and fields without a matching option keep
                // their old content.
                viewModelState.modifiedOptions.zip(optionFields).forEachIndexed { position, (value, field) ->
                    field.setTextValue(value?.toString() ?: "")
                    // This description stays only when the error is not one of the four handled
                    // cases; every handled branch overwrites it.
                    field.contentDescription = getString(
                        R.string.touch_settings_tipping_modal_field_content_desc,
                        value,
                        position + 1
                    )

                    if (field.hasFocus()) {
                        // Puts the cursor after the rewritten text, for example at position 2 for
                        // the value 15, or at 0 when the value is null.
                        field.textInputEditText.setSelection(value?.toString()?.length ?: 0)
                    }

                    // editErrors is read by the same position, so it needs an entry for every
                    // zipped pair.
                    when (viewModelState.editErrors[position]) {
                        V3TippingPredefinedOptionsViewModel.EditError.NONE -> field.run {
                            resetToDefault()
                            contentDescription = getString(
                                R.string.touch_settings_tipping_predefined_option_content_desc,
                                position + 1,
                                value
                            )
                        }

                        V3TippingPredefinedOptionsViewModel.EditError.EMPTY -> {
                            getString(R.string.touch_settings_tipping_modal_field_error).let {
                                field.setErrorState(it)
                                field.contentDescription = it
                            }
                        }

                        V3TippingPredefinedOptionsViewModel.EditError.GRATUITY_TOO_LOW -> {
                            // The lower bound shown in the message is fixed at 1, while the upper
                            // bound comes from the state.
                            getString(R.string.v3_settings_tipping_edit_option_too_low_error, 1).let {
                                field.setErrorState(it)
                                field.contentDescription = it
                            }
                        }

                        V3TippingPredefinedOptionsViewModel.EditError.GRATUITY_TOO_HIGH -> {
                            getString(
                                R.string.v3_settings_tipping_edit_option_too_high_error,
                                viewModelState.maxPercentage
                            ).let {
                                field.setErrorState(it)
                                field.contentDescription = it
                            }
                        }
                        else -> Unit
                    }
                }

                // all() returns true for an empty list, so the button is enabled when there are no
                // errors.
                button.isEnabled = viewModelState.editErrors.all {
                    it == V3TippingPredefinedOptionsViewModel.EditError.NONE
                }
            }
        }

        keypad.setKeyPadPressListener { key ->
            view.findFocus().let { focusedView ->
                (focusedView as? TextInputEditText)?.run {
                    getFocusedOttoTextField(this)?.run {
                        // The index comes from matching view ids against the three fields; indexOf
                        // yields -1 when no id matches, and that value is passed on unchanged.
                        optionFields.map { field -> field.id }.indexOf(id).let { affectedIndex ->
                            viewModel.intent(
                                V3TippingPredefinedOptionsViewModel.ViewIntent.UpdateOptionValue(
                                    key.type,
                                    affectedIndex,
                                    key.value
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Using the same colour at both gradient ends gives a solid bar that is 2 sp wide and as tall
     * as the text size, for example 6 px wide at a font scale of 3.
     */
    private fun setCursorDrawableColor(textView: TextView, i: Int) {
        val drawable = GradientDrawable(
            GradientDrawable.Orientation.BOTTOM_TOP,
            intArrayOf(i, i)
        )
        drawable.setSize(
            2.spToPx(textView.context).toInt(),
            textView.textSize.toInt()
        )
        textView.setTextCursorDrawable(drawable)
    }

    private fun Number.spToPx(context: Context? = null): Float {
        // Without a context, the system resources are used, so the app's display metrics are not
        // applied.
        val resources = context?.resources ?: Resources.getSystem()
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            toFloat(),
            resources.displayMetrics
        )
    }

    companion object {
        val TAG = "V3TippingSettingsModalFragment"
        fun newInstance() = V3TippingSettingsModalFragment()
    }
}
