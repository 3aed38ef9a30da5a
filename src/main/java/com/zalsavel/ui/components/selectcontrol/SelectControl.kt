package com.zalsavel.ui.components.selectcontrol

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Checkable
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import attributes.ComponentAttributes
import views.hide
import views.setVisible
import views.show

/**
 * Base class used for common [android.widget.Checkable] components with same shape and a set of
 * overridable components. Use [setChecked] and [isChecked] to change the
 * state of this view and to learn whether it is currently checked, and use
 * [setOnClickListener] to register a callback to be invoked when the view is clicked.
 */
abstract class SelectControl(
  context: Context,
  attrs: AttributeSet?,
  defStyle: Int
) : RelativeLayout(context, attrs, defStyle), Checkable {

  companion object {

    /** Drawable state merged into the view's state while it is in error state */
    private val ERROR_STATE_SET = intArrayOf(R.attr.state_error)

    /** Drawable state merged into the view's state while it is checked */
    private val CHECKED_STATE_SET = intArrayOf(android.R.attr.state_checked)
  }

  /**
   * Looked up on every call, so these only work after the layout has been inflated.
   */
  val selectControlBackground: RelativeLayout get() = findViewById(R.id.select_control_background)

  val selectControlIndicator: CheckableImageView get() = findViewById(R.id.select_control_indicator)

  val selectControlLabel: AppCompatTextView get() = findViewById(R.id.select_control_label)

  val selectControlHintText: AppCompatTextView get() = findViewById(R.id.select_control_hintText)

  /**
   * Interface definition for a callback to be invoked when a toggleable view is clicked and its
   * checked state changes.
   */
  fun interface OnCheckedChangeListener {

    /**
     * Called when the checked state of a compound button has changed.
     *
     * @param compoundButton The compound button view whose state has changed.
     * @param isChecked  The new checked state of compoundButton.
     */
    fun onCheckedChanged(compoundButton: View, isChecked: Boolean)
  }

  private lateinit var componentAttributes: ComponentAttributes
  private val listeners: MutableList<OnCheckedChangeListener> = ArrayList()
  private var setListener: OnCheckedChangeListener? = null
  private var labelText: String? = null
  private var hintText: String? = null
  private var errorState = false

  private var checked = false
  private var defaultContentDescription: String? = null
  private var errorContentDescription: String? = null
  private var contentDescription: String? = null

  /**
   * Order matters: attributes are read before binding, and the layout is inflated before binding
   * because the setters look up the child views. This runs in the base constructor, so overrides
   * such as toggleIndicatorVisibility run before a subclass's own properties are initialized.
   */
  init {
    readAttributes(attrs)
    inflateLayout(context)
    bindAttributes()
  }

  private fun inflateLayout(context: Context) {
    inflate(context, R.layout.select_control, this)
  }

  private fun readAttributes(attrs: AttributeSet?) {
    context.obtainStyledAttributes(
      attrs,
      R.styleable.SelectControlComponent
    ).let(::ComponentAttributes).also {
      componentAttributes = it
    }
  }

  private fun bindAttributes() {
    setLabelText(componentAttributes.labelText())
    setDefaultContentDescription(componentAttributes.defaultContentDescription())
    setErrorContentDescription(componentAttributes.errorContentDescription())
    // Runs after both description setters and picks the current description from the error flag,
    // whichever setter ran last.
    setErrorState(componentAttributes.errorState())
    // Sets the field directly, so no listeners are notified and no refresh happens during
    // construction. The indicator is synced at the end of this method.
    setIsChecked(componentAttributes.checked())
    isEnabled = componentAttributes.enabled()
    isClickable = componentAttributes.clickable()
    // Always focusable, whatever the attributes say.
    isFocusable = true
    toggleIndicatorVisibility()
  }

  private fun applyChecked(checked: Boolean, withAnimation: Boolean = true) {
    // Only acts on a real change, so setting the same value twice notifies no one. Listeners are
    // called before the indicator and drawable state are updated.
    if (this.checked != checked) {
      this.checked = checked
      listeners.toList().forEach { it.onCheckedChanged(this, this.checked) }
      toggleIndicatorVisibility(withAnimation)
      refreshDrawableState()
    }
  }

  /**
   * Private function to set the checked state of the compound button.
   *
   * @param checked The new checked state
   */
  private fun setIsChecked(checked: Boolean) {
    this.checked = checked
  }

  /**
   * Register a callback to be invoked when the checked state of this button changes.
   *
   * @param onCheckedChangeListener the callback to call on checked state change
   */
  fun addOnCheckedChangeListener(onCheckedChangeListener: OnCheckedChangeListener) {
    listeners.add(onCheckedChangeListener)
  }

  /**
   * Register the one callback that screens set and reset, e.g. on each render. It replaces the one
   * set before; callbacks registered with [addOnCheckedChangeListener] stay.
   *
   * @param onCheckedChangeListener the callback, or null to remove the one set before
   */
  fun setOnCheckedChangeListener(onCheckedChangeListener: OnCheckedChangeListener?) {
    setListener?.let { listeners.remove(it) }
    setListener = onCheckedChangeListener?.also { listeners.add(it) }
  }

  /**
   * Unregister a callback to be invoked when the checked state of this button changes.
   *
   * @param onCheckedChangeListener The callback to remove
   */
  fun removeOnCheckedChangeListener(onCheckedChangeListener: OnCheckedChangeListener) {
    listeners.remove(onCheckedChangeListener)
  }

  /**
   * Get hint message.
   *
   * @return optional hint message
   */
  fun getHintText(): CharSequence = selectControlHintText.text

  open fun toggleIndicatorVisibility(withAnimation: Boolean = true) {
    when {
      // Unchecked hides the indicator entirely. Checked shows it and starts its drawable only when
      // the drawable is an Animatable2Compat.
      !checked -> selectControlIndicator.visibility = View.GONE

      else -> {
        selectControlIndicator.visibility = View.VISIBLE
        (selectControlIndicator.drawable as? Animatable2Compat)?.start()
      }
    }
  }

  override fun isChecked(): Boolean = checked

  override fun onCreateDrawableState(extraSpace: Int): IntArray {
    // Reserves two extra slots so that the error and checked states below can both be merged into
    // the array.
    val drawableState = super.onCreateDrawableState(extraSpace + 2)
    if (errorState) {
      mergeDrawableStates(drawableState, ERROR_STATE_SET)
    }
    if (isChecked) {
      mergeDrawableStates(drawableState, CHECKED_STATE_SET)
    }
    return drawableState
  }

  override fun onInitializeAccessibilityEvent(event: AccessibilityEvent?) {
    super.onInitializeAccessibilityEvent(event)
    event?.isChecked = isChecked
  }

  override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo?) {
    super.onInitializeAccessibilityNodeInfo(info)

    info?.isCheckable = true
    info?.isChecked = isChecked
    // Spoken text falls back from the current description to the label, then to the class name.
    info?.text = contentDescription ?: labelText ?: this::class.simpleName
  }

  override fun performClick(): Boolean {
    // Toggles first, so click listeners run by super already see the new checked state.
    toggle() // Try click by setting new state manually
    return super.performClick() // Try click by super class
  }

  /**
   * Change the checked state of this view.
   *
   * @param checked The new checked state
   */
  override fun setChecked(checked: Boolean) = applyChecked(checked, true)

  fun setCheckedWithoutAnim(checked: Boolean) = applyChecked(checked, false)

  /**
   * Change the label/content description of this view.
   *
   * @param contentDescription The new label/contentDescription
   */
  fun setDefaultContentDescription(contentDescription: String?) {
    defaultContentDescription = contentDescription
    // Each description setter also overwrites the current description, so the last call wins until
    // setErrorState runs.
    this.contentDescription = contentDescription
  }

  /**
   * Change the label/content description of this view when its state is in error state.
   *
   * @param contentDescription The new description
   */
  fun setErrorContentDescription(contentDescription: String?) {
    errorContentDescription = contentDescription
    this.contentDescription = contentDescription
  }

  /**
   * Change the error state of this view.
   *
   * Refreshes drawable states and content description.
   *
   * @param error New error state
   */
  fun setErrorState(error: Boolean) {
    this.errorState = error

    // Re-applies the stored text so that the current description matches the new error state.
    when (error) {
      true -> setErrorContentDescription(errorContentDescription)
      false -> setDefaultContentDescription(defaultContentDescription)
    }

    refreshDrawableState()
  }

  /**
   * Set hint message.
   *
   * @param hint is hint to be set
   */
  fun setHintText(hint: String?) {
    hintText = hint
    selectControlHintText.text = hint
    // The hint view is hidden when the hint is null or empty.
    selectControlHintText.setVisible(!hint.isNullOrEmpty())
  }

  /**
   * Set label message.
   *
   * @param label is label should be displayed
   */
  fun setLabelText(label: String?) {
    labelText = label
    selectControlLabel.text = label
    selectControlLabel.setVisible(!label.isNullOrEmpty())
  }

  override fun setVisibility(visibility: Int) {
    super.setVisibility(visibility)
    if (visibility == View.VISIBLE) show() else hide()
  }

  /**
   * Change the checked state of this view to the inverse of its current state
   */
  override fun toggle() = setChecked(!checked)
}
