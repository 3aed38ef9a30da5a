/*
 * A ConstraintLayout that wraps a Material TextInputLayout and its TextInputEditText, reading
 * styled attributes into a ClosedState and pushing each one into a public setter. A FailedState
 * value (DEFAULT, ERROR, SUCCESS or DISABLED) picks the colors and decides whether the right-hand
 * icon goes into the end-icon slot (applyEndIcon) or the error-icon slot (applyErrorIcon).
 * Optional text watchers show a clear icon while text is present, or, in sandbox mode, switch
 * state from what the user types. Password input types send icon work through
 * togglePasswordVisibility, which is driven by the passwordVisible flag. Instance state is saved
 * as a Bundle holding the text, error text and state name, and is replayed through applyState.
 */
package com.zalsavel.ui.components.textfield

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.SparseArray
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import copypaste.allowCopyPaste
import copypaste.blockCopyPaste
import fieldstate.ClosedState
import fieldstate.FailedState
import uiresources.R

public class OttoTextField @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = R.style.defaultStyle,
) : ConstraintLayout(context, attrs, defStyleAttr) {

  /**
   * Assigned in readAttributes, which init runs first, so any earlier access throws. applyIcon can
   * also replace its rightIcon through overrideRightIcon.
   */
  private lateinit var componentAttributes: ClosedState
  /**
   * Read by nearly every icon method to choose colors and the icon slot. It stays DEFAULT until
   * applyAttributes copies initialState.
   */
  private var state: FailedState = FailedState.DEFAULT
  /**
   * Flipped only by toggleShowPassword. When false the text is masked; when true it is shown.
   */
  private var passwordVisible: Boolean = false
  /**
   * Cached so the end-icon and error-icon descriptions can be restored each time icons are
   * swapped.
   */
  private var rightIconDescription: String? = null
  private var clearIconDescription: String? = null
  private var showPasswordIconDescription: String? = null
  private var hidePasswordIconDescription: String? = null
  /**
   * disable() does nothing unless this is true. It is set through setTfcDisabled.
   */
  public var disabled: Boolean = false

  /**
   * Attributes must be read before inflation because inflateLayout checks alternativeLayout.
   * applyAttributes must come after inflation because it looks up the child views by id.
   */
  init {
    readAttributes(attrs)
    inflateLayout(context)
    applyAttributes()
  }

  /**
   * Looked up by id on every access instead of being cached, so it only works after inflateLayout
   * has added the child views.
   */
  public val textInputEditText: TextInputEditText
    get() = findViewById<TextInputEditText>(R.id.text_field_edit_text)

  public val textInputLayout: TextInputLayout
    get() = findViewById<TextInputLayout>(R.id.text_field_layout)

  /**
   * Alias for textInputLayout; both return the same view.
   */
  public val textInputLayoutView: TextInputLayout
    get() = textInputLayout

  public val editTextView: TextInputEditText
    get() = textInputEditText

  public val textEditable: Editable?
    get() = textInputEditText.text

  public fun getText(): String = textEditable.toString()

  /**
   * Resolves the resource, then hands off to the String overload only when the resolved text is
   * non-empty.
   */
  public fun setErrorState(@StringRes errorTextResource: Int) {
    val errorTextValue = context.getString(errorTextResource)
    if (errorTextValue.isNotEmpty()) {
      setErrorState(context.getString(errorTextResource))
    }
  }

  /**
   * Null or empty text returns early, leaving state and visuals unchanged. Each color list repeats
   * one color for the activated and not-activated entries, so the tint is the same either way.
   * Setting error puts the layout into error mode, and the right and left icons are then retinted
   * with the error color through the error-icon slot.
   */
  public fun setErrorState(errorTextValue: String?) {
    if (errorTextValue.isNullOrEmpty()) return
    state = FailedState.ERROR
    val states =
      arrayOf(
        intArrayOf(android.R.attr.state_activated),
        intArrayOf(-android.R.attr.state_activated),
      )
    val colorStrokeList =
      intArrayOf(
        ContextCompat.getColor(context, R.color.errorStroke),
        ContextCompat.getColor(context, R.color.errorStroke),
      )
    val colorTextList =
      intArrayOf(
        ContextCompat.getColor(context, R.color.errorText),
        ContextCompat.getColor(context, R.color.errorText),
      )
    val colorErrorIconList =
      intArrayOf(
        ContextCompat.getColor(context, R.color.iconError),
        ContextCompat.getColor(context, R.color.iconError),
      )
    textInputLayout.setBoxStrokeErrorColor(ColorStateList(states, colorStrokeList))
    textInputLayout.setErrorTextColor(ColorStateList(states, colorTextList))
    textInputLayout.error = errorTextValue
    applyErrorIcon(
      componentAttributes.rightIcon,
      ContextCompat.getColor(context, R.color.iconError),
    )
    textInputLayout.setErrorIconTintList(ColorStateList(states, colorErrorIconList))
    applyStartIcon(
      componentAttributes.leftIcon,
      ContextCompat.getColor(context, R.color.iconError),
    )
    // The error text view may not exist, hence the safe call. When present, it gets the same top
    // padding as helper text.
    findViewById<AppCompatTextView>(R.id.textinput_error)
      ?.setPadding(0, resources.getDimension(R.dimen.helperTextTopPadding).toInt(), 0, 0)
  }

  private fun readAttributes(attrs: AttributeSet?) {
    // The TypedArray is handed whole to ClosedState, which exposes the individual attribute values
    // used below.
    val attrsArray = context.obtainStyledAttributes(attrs, R.styleable.OttoTextField)
    componentAttributes = ClosedState(attrsArray)
  }

  private fun applyAttributes() {
    // The custom font is skipped in layout-editor previews.
    if (!isInEditMode) {
      textInputLayout.setTypeface(ResourcesCompat.getFont(context, R.font.otto_default_font))
    }
    // The descriptions are stored before any icon is applied so the icon methods can read them.
    // The watchers (clear button, sandbox) are added before setTextValue so they react to the
    // initial text. setTfcDisabled runs before disable() so the disabled flag is already set.
    with(componentAttributes) {
      state = initialState
      setLeftIconContentDescription(leftIconDescription)
      setRightIconContentDescription(rightIconDescription)
      setClearIconContentDescription(clearIconDescription)
      setShowPasswordIconContentDescription(showPasswordIconDescription)
      setHidePasswordIconContentDescription(hidePasswordIconDescription)
      setTextFieldContentDescription(textFieldContentDescription)
      setDisableCopyPaste(disableCopyPaste)
      setSandboxMode(sandboxMode)
      setInputType(inputType)
      setHintText(hintText)
      setEnableClearButton(enableClearButton)
      setTfcDisabled(tfcDisabled)
      setRequestFocus(requestFocus)
      applyStartIcon(leftIcon, ContextCompat.getColor(context, R.color.iconDefault))
      applyIconWithTint(
        rightIcon,
        ContextCompat.getColor(context, R.color.iconDefault),
      )
      setHelperText(helperText)
      setTextValue(textValue)
      setPlaceHolderText(placeHolderText)
      disable()
    }
  }

  /**
   * Clicking the error icon gives focus to the field. The tint follows state (success, error, or
   * the default color for DEFAULT and DISABLED), and the right icon is reapplied through
   * applyIconWithTint.
   */
  private fun updateErrorIcon() {
    textInputLayout.setErrorIconOnClickListener {
      this@OttoTextField.requestFocus()
    }
    var colorRes = R.color.iconDefault
    when (state) {
      FailedState.SUCCESS -> colorRes = R.color.iconSuccess
      FailedState.ERROR -> colorRes = R.color.iconError
      FailedState.DEFAULT,
      FailedState.DISABLED -> {}
    }
    applyIconWithTint(
      componentAttributes.rightIcon,
      ContextCompat.getColor(context, colorRes),
    )
  }

  /**
   * Used only while in ERROR. If the layout holds focus and the text is non-empty, the error-icon
   * slot shows the clear icon in the default color and clearing the text on click. Otherwise it
   * shows the configured right icon in the error color.
   */
  private fun updateEndIconState() {
    val states =
      arrayOf(
        intArrayOf(android.R.attr.state_activated),
        intArrayOf(-android.R.attr.state_activated),
      )
    // hasFocus() on the layout is true when the edit text inside it has focus.
    if (textInputLayout.hasFocus() && getText().isNotEmpty()) {
      val color = ContextCompat.getColor(context, R.color.iconDefault)
      val colorList =
        intArrayOf(
          color,
          color,
        )
      applyErrorIcon(R.drawable.otto_text_field_clear_icon, color)
      textInputLayout.setEndIconContentDescription(clearIconDescription)
      textInputLayout.setErrorIconTintList(ColorStateList(states, colorList))
      textInputLayout.setErrorIconOnClickListener { setTextValue("") }
      return
    }
    val color = ContextCompat.getColor(context, R.color.iconError)
    textInputLayout.setEndIconContentDescription(rightIconDescription)
    applyErrorIcon(componentAttributes.rightIcon, color)
    val colorList =
      intArrayOf(
        color,
        color,
      )
    textInputLayout.setErrorIconTintList(ColorStateList(states, colorList))
  }

  private fun setErrorIconDescription(textInputLayout: TextInputLayout, value: CharSequence?) {
    // Sets the description directly on the error icon view inside the TextInputLayout, which is
    // found by its id.
    textInputLayout.findViewById<View>(R.id.text_input_error_icon).contentDescription = value
  }

  /**
   * When passwordVisible is false, the masked password variation is set; when true, the
   * visible-password variation is set. The matching eye icon goes into the end-icon slot, or into
   * the error-icon slot in the error color while in ERROR.
   */
  private fun togglePasswordVisibility() {
    if (!passwordVisible) {
      textInputEditText.inputType = InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD
      when (state) {
        FailedState.DEFAULT,
        FailedState.SUCCESS,
        FailedState.DISABLED ->
          applyEndIcon(
            R.drawable.otto_text_field_password_hidden_icon,
            ContextCompat.getColor(context, R.color.iconDefault),
          )
        FailedState.ERROR ->
          applyErrorIcon(
            R.drawable.otto_text_field_password_hidden_icon,
            ContextCompat.getColor(context, R.color.iconError),
          )
      }
      textInputLayout.setEndIconContentDescription(hidePasswordIconDescription)
    } else {
      // Visible password variation of the text class, so the characters are shown
      textInputEditText.inputType = InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
      when (state) {
        FailedState.DEFAULT,
        FailedState.SUCCESS,
        FailedState.DISABLED ->
          applyEndIcon(
            R.drawable.otto_text_field_password_visible_icon,
            ContextCompat.getColor(context, R.color.iconDefault),
          )
        FailedState.ERROR ->
          applyErrorIcon(
            R.drawable.otto_text_field_password_visible_icon,
            ContextCompat.getColor(context, R.color.iconError),
          )
      }
      textInputLayout.setEndIconContentDescription(showPasswordIconDescription)
    }
    // Puts the cursor after the last character once the input type has changed.
    textInputEditText.text?.let {
      textInputEditText.setSelection(it.length)
    }
  }

  /**
   * For a password input type the drawable is used unchanged. Otherwise state decides: DEFAULT and
   * DISABLED show the drawable only if it is positive, and ERROR shows no end icon because
   * applyErrorIcon owns that slot. Example: SUCCESS with drawable 0 falls back to the success icon
   * and forces the success color; SUCCESS with a positive drawable keeps the caller's color.
   */
  private fun applyEndIcon(@DrawableRes drawable: Int, @ColorInt overrideColor: Int) {
    val states =
      arrayOf(
        intArrayOf(android.R.attr.state_activated),
        intArrayOf(-android.R.attr.state_activated),
      )
    var colorList =
      intArrayOf(
        overrideColor,
        overrideColor,
      )
    val endIconDrawable =
      if (componentAttributes.inputType == InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD) {
        drawable
      } else {
        when (state) {
          FailedState.DEFAULT -> {
            if (drawable > 0) drawable else null
          }
          FailedState.SUCCESS -> {
            if (drawable > 0) drawable else R.drawable.otto_text_field_success_icon.also {
              colorList =
                intArrayOf(
                  ContextCompat.getColor(context, R.color.iconSuccess),
                  ContextCompat.getColor(context, R.color.iconSuccess),
                )
            }
          }
          // DISABLED always uses the disabled color, whatever overrideColor was passed.
          FailedState.DISABLED -> {
            colorList =
              intArrayOf(
                ContextCompat.getColor(context, R.color.iconDisabled),
                ContextCompat.getColor(context, R.color.iconDisabled),
              )
            if (drawable > 0) drawable else null
          }
          FailedState.ERROR -> {
            null
          }
        }
      }
    if (endIconDrawable != null) {
      textInputLayout.endIconMode = TextInputLayout.END_ICON_CUSTOM
      textInputLayout.setEndIconDrawable(endIconDrawable)
      textInputLayout.setEndIconTintList(ColorStateList(states, colorList))
      textInputLayout.setEndIconContentDescription(rightIconDescription)
    } else {
      // A null result removes the end icon entirely.
      textInputLayout.endIconMode = TextInputLayout.END_ICON_NONE
    }
    // Password fields always toggle visibility on click. Other fields only get the clear action
    // when clear is enabled, the field is focused and there is text; otherwise the previous click
    // listener is kept.
    if (componentAttributes.inputType == InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD) {
      textInputLayout.setEndIconOnClickListener { toggleShowPassword() }
    } else {
      if (componentAttributes.enableClearButton && textInputEditText.isFocused && getText().isNotEmpty()) {
        textInputLayout.setEndIconContentDescription(clearIconDescription)
        textInputLayout.setEndIconOnClickListener { setTextValue("") }
      }
    }
  }

  /**
   * Chooses the error-slot icon in this priority order: any positive drawable, then an eye icon
   * for a focused password field, then the generic error icon. Example: a focused password field
   * with passwordVisible false and drawable 0 shows the hidden icon with
   * showPasswordIconDescription. A null description falls back to the errorIconDescription string.
   */
  private fun applyErrorIcon(@DrawableRes drawable: Int, @ColorInt overrideColor: Int) {
    val isPassword =
      componentAttributes.inputType == InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD
    var iconResId: Int
    var iconDescription = rightIconDescription
    iconResId = R.drawable.otto_text_field_error_icon
    if (isPassword && textInputEditText.isFocused) {
      if (!passwordVisible) {
        iconResId = R.drawable.otto_text_field_password_hidden_icon
        iconDescription = showPasswordIconDescription
      } else {
        iconResId = R.drawable.otto_text_field_password_visible_icon
        iconDescription = hidePasswordIconDescription
      }
    }
    if (drawable > 0) {
      iconResId = drawable
    }
    val colorList = intArrayOf(overrideColor, overrideColor)
    val states =
      arrayOf(
        intArrayOf(android.R.attr.state_activated),
        intArrayOf(-android.R.attr.state_activated),
      )
    textInputLayout.endIconMode = TextInputLayout.END_ICON_CUSTOM
    textInputLayout.setErrorIconDrawable(iconResId)
    textInputLayout.setErrorIconTintList(ColorStateList(states, colorList))
    setErrorIconDescription(
      textInputLayout,
      iconDescription ?: resources.getString(R.string.errorIconDescription),
    )

    // The clear action takes priority over the password toggle when clear is enabled, the field is
    // focused and there is text.
    if (componentAttributes.enableClearButton && textInputEditText.isFocused && getText().isNotEmpty()) {
      setErrorIconDescription(textInputLayout, clearIconDescription)
      textInputLayout.setErrorIconOnClickListener { setTextValue("") }
    } else {
      if (isPassword) {
        if (textInputEditText.isFocused) {
          textInputLayout.setErrorIconOnClickListener {
            requestFocus()
            toggleShowPassword()
          }
        }
        // This replaces any earlier focus listener on the edit text, including the one from
        // setClearTextFieldButton. While in ERROR, each focus change re-runs this method so the
        // eye icon appears or disappears.
        textInputEditText.setOnFocusChangeListener { _, _ ->
          if (state == FailedState.ERROR) {
            applyErrorIcon(
              componentAttributes.rightIcon,
              ContextCompat.getColor(context, R.color.iconError),
            )
          }
        }
      } else {
        textInputLayout.setErrorIconOnClickListener(null)
      }
    }
  }

  /**
   * On gaining focus with clear enabled, empty text restores the right icon and non-empty text
   * shows the clear icon. On losing focus, the right icon is always restored. Gaining focus
   * without the clear button changes nothing.
   */
  private fun updateClearIconOnFocus(hasFocus: Boolean, text: Editable?) {
    if (hasFocus) {
      if (componentAttributes.enableClearButton) {
        if (text.isNullOrEmpty()) {
          updateErrorIcon()
        } else {
          showDefaultIcon()
        }
      }
    } else {
      updateErrorIcon()
    }
  }

  /**
   * Passes false so the clear icon is not saved as the component's right icon.
   */
  private fun showDefaultIcon() {
    applyIcon(
      R.drawable.otto_text_field_clear_icon,
      ContextCompat.getColor(context, R.color.iconDefault),
      false,
    )
  }

  /**
   * Password input types ignore both drawable and color and just redraw the eye icon for the
   * current visibility. Otherwise the drawable can be recorded as the new right icon and is then
   * routed to the error-icon slot in ERROR, or to the end-icon slot in every other state.
   */
  private fun applyIcon(
    @DrawableRes drawable: Int,
    @ColorInt overrideColor: Int,
    shouldOverrideDefaultIcon: Boolean,
  ) {
    if (componentAttributes.inputType == InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD) {
      togglePasswordVisibility()
    } else {
      if (shouldOverrideDefaultIcon) {
        componentAttributes.overrideRightIcon(drawable)
      }
      when (state) {
        FailedState.DEFAULT,
        FailedState.SUCCESS,
        FailedState.DISABLED ->
          applyEndIcon(
            drawable,
            overrideColor,
          )
        FailedState.ERROR ->
          applyErrorIcon(
            drawable,
            overrideColor,
          )
      }
    }
  }

  /**
   * Maps a state back onto its public setter; onRestoreInstanceState uses it to replay saved
   * state.
   */
  private fun applyState(newState: FailedState, errorText: String? = null) {
    when (newState) {
      FailedState.DEFAULT -> resetState()
      FailedState.ERROR -> setErrorState(errorText)
      FailedState.SUCCESS -> setSuccessState()
      FailedState.DISABLED -> disable()
    }
  }

  private fun toggleShowPassword() {
    passwordVisible = !passwordVisible
    togglePasswordVisibility()
  }

  /**
   * Non-empty text shows the clear icon in DEFAULT or SUCCESS. Empty text restores the right icon,
   * in the success color while in SUCCESS. ERROR goes through updateEndIconState, and DISABLED is
   * ignored. Each call adds another watcher and replaces the focus listener.
   */
  private fun setClearTextFieldButton(textInputEditText: TextInputEditText) {
    textInputEditText.addTextChangedListener(
      object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(editable: Editable?) {
          if (!editable.isNullOrEmpty()) {
            when (state) {
              FailedState.DEFAULT,
              FailedState.SUCCESS ->
                applyEndIcon(
                  R.drawable.otto_text_field_clear_icon,
                  ContextCompat.getColor(textInputEditText.context, R.color.iconDefault),
                )
              FailedState.ERROR -> updateEndIconState()
              FailedState.DISABLED -> {}
            }
          } else {
            when (state) {
              FailedState.DEFAULT ->
                applyEndIcon(
                  componentAttributes.rightIcon,
                  ContextCompat.getColor(textInputEditText.context, R.color.iconDefault),
                )
              FailedState.SUCCESS ->
                applyEndIcon(
                  componentAttributes.rightIcon,
                  ContextCompat.getColor(textInputEditText.context, R.color.iconSuccess),
                )
              FailedState.ERROR -> updateEndIconState()
              FailedState.DISABLED -> {}
            }
          }
        }
      },
    )
    textInputEditText.setOnFocusChangeListener { _, hasFocus ->
      updateClearIconOnFocus(hasFocus, textInputEditText.text)
    }
  }

  /**
   * Checks run in order, so text containing both words becomes SUCCESS. Other non-empty text only
   * resets to default when the state is ERROR or SUCCESS. Empty text changes nothing.
   */
  private fun setSandboxTextListener(textInputEditText: TextInputEditText) {
    textInputEditText.addTextChangedListener(
      object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(editable: Editable?) {
          if (editable!!.isNotEmpty()) {
            when {
              editable.contains("success") -> setSuccessState()
              editable.contains("error") -> setErrorState(R.string.sandboxErrorMessage)
              state == FailedState.ERROR || state == FailedState.SUCCESS -> resetToDefault()
            }
          }
        }
      },
    )
  }

  /**
   * Inflates one of two layouts into this view as its children; the two branches cover both values
   * of alternativeLayout.
   */
  private fun inflateLayout(context: Context) {
    when {
      componentAttributes.alternativeLayout -> View.inflate(context, R.layout.otto_text_field_alternative, this)
      !componentAttributes.alternativeLayout -> View.inflate(context, R.layout.otto_text_field, this)
    }
  }

  /**
   * state is set first so that applyIconWithTint goes through the end-icon slot. Turning off error
   * mode removes the error text and the error icon.
   */
  public fun resetToDefault() {
    state = FailedState.DEFAULT
    textInputLayout.setBoxStrokeColor(ContextCompat.getColor(context, R.color.defaultStroke))
    textInputLayout.setHintTextAppearance(R.style.hintDefault)
    textInputLayout.setHelperTextTextAppearance(R.style.helperDefault)
    textInputLayout.isErrorEnabled = false
    textInputLayout.setEndIconContentDescription(rightIconDescription)
    applyIconWithTint(
      componentAttributes.rightIcon,
      ContextCompat.getColor(context, R.color.iconDefault),
    )
    applyStartIcon(
      componentAttributes.leftIcon,
      ContextCompat.getColor(context, R.color.iconDefault),
    )
  }

  public fun resetState() {
    resetToDefault()
  }

  /**
   * Acts only when the disabled flag is true and the state is not yet DISABLED, so repeated calls
   * do nothing. state is set before the icons are retinted so that applyEndIcon takes its DISABLED
   * branch.
   */
  public fun disable() {
    if (disabled) if (state != FailedState.DISABLED) {
      state = FailedState.DISABLED
      with(textInputEditText) {
        isFocusableInTouchMode = false
        isClickable = false
        isLongClickable = false
        isEnabled = false
      }
      with(textInputLayout) {
        isEnabled = false
        setBoxBackgroundColor(ContextCompat.getColor(this@OttoTextField.context, R.color.disabledBackground))
        setBoxStrokeColor(ContextCompat.getColor(this@OttoTextField.context, R.color.disabledStroke))
        applyIconWithTint(
          componentAttributes.rightIcon,
          ContextCompat.getColor(this@OttoTextField.context, R.color.iconDisabled),
        )
        applyStartIcon(
          componentAttributes.leftIcon,
          ContextCompat.getColor(this@OttoTextField.context, R.color.iconDisabled),
        )
      }
    }
  }

  /**
   * A resId of zero or less leaves the current start icon as it is. The drawable is wrapped and
   * mutated so the tint does not affect other users of the same drawable. A resource that
   * VectorDrawableCompat cannot load fails the non-null assertion.
   */
  public fun applyStartIcon(
    resId: Int,
    @ColorInt overrideColor: Int,
  ) {
    if (resId > 0) {
      VectorDrawableCompat.create(context.resources, resId, context.theme)!!.also { drawable ->
        val wrappedDrawable = DrawableCompat.wrap(drawable).mutate()
        val states =
          arrayOf(
            intArrayOf(android.R.attr.state_activated),
            intArrayOf(-android.R.attr.state_activated),
          )
        val colorList = intArrayOf(overrideColor, overrideColor)
        textInputLayout.startIconDrawable = wrappedDrawable
        textInputLayout.setStartIconTintList(ColorStateList(states, colorList))
      }
    }
  }

  /**
   * Unlike applyIcon called with false, this also records the drawable as the component's right
   * icon.
   */
  public fun applyIconWithTint(
    @DrawableRes drawable: Int,
    @ColorInt overrideColor: Int,
  ) {
    applyIcon(drawable, overrideColor, true)
  }

  /**
   * Turns off error mode before restyling. With no right icon configured, applyEndIcon falls back
   * to the success icon.
   */
  public fun setSuccessState() {
    state = FailedState.SUCCESS
    textInputLayout.isErrorEnabled = false
    textInputLayout.setBoxStrokeColor(ContextCompat.getColor(context, R.color.successStroke))
    textInputLayout.setHintTextAppearance(R.style.hintSuccess)
    textInputLayout.setHelperTextTextAppearance(R.style.helperSuccess)
    applyEndIcon(
      componentAttributes.rightIcon,
      ContextCompat.getColor(context, R.color.iconSuccess),
    )
    applyStartIcon(
      componentAttributes.leftIcon,
      ContextCompat.getColor(context, R.color.iconSuccess),
    )
  }

  /**
   * Reports the custom description in place of the typed text when the description is non-empty.
   * The hint is used as the node text only when both are empty. Example: with no description,
   * empty text and a hint, the node gets the hint as its text with showingHintText true. A
   * non-empty error also marks the content invalid.
   */
  private class TextInputAccessibilityDelegate constructor(
    private val textInputLayout: TextInputLayout,
    private val description: String?,
  ) : TextInputLayout.AccessibilityDelegate(textInputLayout) {
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
      super.onInitializeAccessibilityNodeInfo(host, info)
      val editText = textInputLayout.editText
      val text = if (description.isNullOrEmpty()) editText?.text else description
      val hint = textInputLayout.hint
      val error = textInputLayout.error
      val isTextEmpty = TextUtils.isEmpty(text)
      val isHintEmpty = TextUtils.isEmpty(hint)
      val isErrorEmpty = TextUtils.isEmpty(error)
      when {
        !isTextEmpty -> info.setText(text)
        !isHintEmpty -> info.setText(hint)
      }
      if (!isHintEmpty) {
        info.setHintText(hint)
        info.setShowingHintText(isTextEmpty && !isHintEmpty)
      }
      if (!isErrorEmpty) {
        info.setError(error)
        info.setContentInvalid(true)
      }
    }
  }

  /**
   * Only this view's state is restored; children are not restored by their ids, so the edit text
   * gets its text back only through the Bundle below.
   */
  override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
    dispatchThawSelfOnly(container)
  }

  /**
   * Saves only this view through onSaveInstanceState; the child views' state is not saved.
   */
  override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>?) {
    dispatchFreezeSelfOnly(container)
  }

  /**
   * The text is restored first, then the saved state name is replayed together with its error
   * text, and finally the parent's state nested under "superState". Anything that is not a Bundle
   * goes straight to the parent.
   */
  override fun onRestoreInstanceState(state: Parcelable?) {
    if (state is Bundle) {
      setTextValue(state.getString("textValue"))
      state.getString("state")?.let {
        applyState(FailedState.valueOf(it), state.getString("errorTextValue"))
      }
      super.onRestoreInstanceState(state.getParcelable("superState"))
      return
    }
    super.onRestoreInstanceState(state)
  }

  /**
   * The keys written here must match the ones read in onRestoreInstanceState.
   */
  override fun onSaveInstanceState(): Parcelable? {
    val state = Bundle()
    state.putParcelable("superState", super.onSaveInstanceState())
    state.putString("textValue", getText())
    state.putString("errorTextValue", textInputLayoutView.error.toString())
    state.putString("state", this.state.name)
    return state
  }

  public fun setClearIconContentDescription(clearIconDescription: String?) {
    this.clearIconDescription = clearIconDescription
  }

  /**
   * Blocks or allows copy and paste on the edit text, depending on the flag.
   */
  public fun setDisableCopyPaste(sensitiveData: Boolean) {
    if (sensitiveData) blockCopyPaste(textInputEditText) else allowCopyPaste(textInputEditText)
  }

  /**
   * false does nothing and does not remove a watcher added earlier.
   */
  public fun setEnableClearButton(enableClearButton: Boolean) {
    if (enableClearButton) setClearTextFieldButton(textInputEditText)
  }

  /**
   * Blank or null helper text is ignored, so any earlier helper text stays. Non-blank text gets
   * the shared top padding.
   */
  public fun setHelperText(helperText: CharSequence?) {
    if (!helperText.isNullOrBlank()) {
      with(textInputLayout) {
        isHelperTextEnabled = true
        this.helperText = helperText
      }
      findViewById<AppCompatTextView>(R.id.textinput_helper_text)
        .setPadding(0, resources.getDimension(R.dimen.helperTextTopPadding).toInt(), 0, 0)
    }
  }

  public fun setHidePasswordIconContentDescription(hidePasswordIconDescription: String?) {
    this.hidePasswordIconDescription = hidePasswordIconDescription
  }

  /**
   * The hint appearance is reset to the default style on every call, whatever the current state.
   */
  public fun setHintText(hintText: String?) {
    textInputLayout.hint = hintText
    textInputLayout.setHintTextAppearance(R.style.hintDefault)
  }

  /**
   * Changes only the edit text. The password-icon logic reads componentAttributes.inputType, so it
   * is not affected by this call.
   */
  public fun setInputType(inputType: Int) {
    textInputEditText.inputType = inputType
  }

  public fun setLeftIconContentDescription(leftIconDescription: String?) {
    textInputLayout.startIconContentDescription = leftIconDescription
  }

  public fun setPlaceHolderText(placeHolderText: String?) {
    textInputLayout.placeholderText = placeHolderText
  }

  /**
   * false does nothing; it does not clear existing focus.
   */
  public fun setRequestFocus(requestFocus: Boolean) {
    if (requestFocus) textInputEditText.requestFocus()
  }

  /**
   * Stored for later icon swaps and also applied to the current end icon right away.
   */
  public fun setRightIconContentDescription(rightIconDescription: String?) {
    this.rightIconDescription = rightIconDescription
    textInputLayout.endIconContentDescription = rightIconDescription
  }

  public fun setSandboxMode(sandboxMode: Boolean) {
    if (sandboxMode) setSandboxTextListener(textInputEditText)
  }

  public fun setShowPasswordIconContentDescription(showPasswordIconDescription: String?) {
    this.showPasswordIconDescription = showPasswordIconDescription
  }

  /**
   * Installs a new delegate on each call, replacing the previous one.
   */
  public fun setTextFieldContentDescription(contentDescription: String?) {
    textInputLayout.setTextInputAccessibilityDelegate(
      TextInputAccessibilityDelegate(
        textInputLayout,
        contentDescription,
      ),
    )
  }

  /**
   * Setting the text fires the text watchers, so the clear-icon or sandbox logic runs; the cursor
   * is then moved to the end.
   */
  public fun setTextValue(textValue: String?) {
    with(textInputEditText) {
      setText(textValue)
      text?.let {
        setSelection(it.length)
      }
    }
  }

  /**
   * Only stores the flag; disable() must run afterwards for it to take effect, as it does at the
   * end of applyAttributes.
   */
  public fun setTfcDisabled(tfcDisabled: Boolean) {
    disabled = tfcDisabled
  }

  public companion object
}
