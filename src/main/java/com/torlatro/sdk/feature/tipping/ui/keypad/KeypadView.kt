/*
 * Custom FrameLayout that inflates a keypad layout and turns each key tap into a KeyPad delivered
 * to a single KeyPadPressListener. The constructor wires the digit keys 0–9 as RAW keys carrying
 * their digit, a decimal-separator key, a double-zero key and one action key. The action key's
 * icon, spoken label and emitted type are switched later by setAction. Click lambdas read the
 * listener field at tap time, so the listener may be set at any point after construction. Callers
 * choose between the decimal and double-zero keys with setKeypadMode and gate input with
 * setEnabled, setActionEnabled and setModeEnabled.
 */
package com.torlatro.sdk.feature.tipping.ui.keypad

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.torlatro.sdk.feature.tipping.core.KeyPadType
import com.torlatro.sdk.feature.tipping.ui.R
import com.torlatro.sdk.feature.tipping.ui.utils.isHighContrast
import com.torlatro.sdk.feature.tipping.ui.utils.obtainColor
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

/**
 * Digit labels are assigned as string literals, which this suppression keeps lint from flagging.
 */
@SuppressLint("SetTextI18n")
class KeypadView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {
    /**
     * Container for the action key. setAction replaces its click listener, so the KeyPad type it
     * emits follows the last action set.
     */
    private val keypadNumberAction: View
    /**
     * First icon slot: the cart for ADD and the backspace for BACK.
     */
    private val keypadAction0: ImageView
    /**
     * Second icon slot, holding the plus sign; it is visible only for ADD.
     */
    private val keypadAction1: ImageView
    private val keypadNumberDecimal: View
    private val keypadDecimal: TextView
    private val keypadNumberDoubleZero: View
    private val keypadDoubleZero: TextView

    // KeyPad0-9
    private val keypadNumber0: View
    private val keypadNumber1: View
    private val keypadNumber2: View
    private val keypadNumber3: View
    private val keypadNumber4: View
    private val keypadNumber5: View
    private val keypadNumber6: View
    private val keypadNumber7: View
    private val keypadNumber8: View
    private val keypadNumber9: View

    /**
     * These three lateinit drawables are assigned by initActions, which runs from init, so
     * setAction can always use them.
     */
    private lateinit var addToCartDrawable: StateListDrawable
    private lateinit var addToCartPlusDrawable: StateListDrawable
    private lateinit var backDrawable: StateListDrawable
    /**
     * While this is null, taps are silently dropped.
     */
    private var listener: KeyPadPressListener? = null

    init {
        // Inflating attaches the layout's children to this view; every findViewById below depends
        // on this happening first.
        inflate(context, R.layout.tipping_widget_keypad, this)
        keypadNumberAction = findViewById(R.id.keypad_number_action)
        keypadAction0 = keypadNumberAction.findViewById(R.id.keypad_image_0)
        keypadAction1 = keypadNumberAction.findViewById(R.id.keypad_image_1)
        keypadNumberDecimal = findViewById(R.id.keypad_number_decimal)
        // Each key container holds a child with id keypad that is cast to TextView; a different
        // child type would throw ClassCastException here.
        keypadDecimal = keypadNumberDecimal.findViewById<View>(R.id.keypad) as TextView
        keypadNumberDoubleZero = findViewById(R.id.keypad_number_double_zero)
        keypadDoubleZero = keypadNumberDoubleZero.findViewById<View>(R.id.keypad) as TextView
        keypadNumber0 = findViewById(R.id.keypad_number_0)
        keypadNumber1 = findViewById(R.id.keypad_number_1)
        keypadNumber2 = findViewById(R.id.keypad_number_2)
        keypadNumber3 = findViewById(R.id.keypad_number_3)
        keypadNumber4 = findViewById(R.id.keypad_number_4)
        keypadNumber5 = findViewById(R.id.keypad_number_5)
        keypadNumber6 = findViewById(R.id.keypad_number_6)
        keypadNumber7 = findViewById(R.id.keypad_number_7)
        keypadNumber8 = findViewById(R.id.keypad_number_8)
        keypadNumber9 = findViewById(R.id.keypad_number_9)
        // Each digit key gets its label and the same content description on both label and
        // container, then emits KeyPad(n), i.e. type RAW with value n.
        val keypad0 = keypadNumber0.findViewById<View>(R.id.keypad) as TextView
        keypad0.text = "0"
        keypad0.contentDescription = "0"
        keypadNumber0.contentDescription = "0"
        setKeyPadForClicks(keypadNumber0, KeyPad(0))
        val keypad1 = keypadNumber1.findViewById<View>(R.id.keypad) as TextView
        keypad1.text = "1"
        keypad1.contentDescription = "1"
        keypadNumber1.contentDescription = "1"
        setKeyPadForClicks(keypadNumber1, KeyPad(1))
        val keypad2 = keypadNumber2.findViewById<View>(R.id.keypad) as TextView
        keypad2.text = "2"
        keypad2.contentDescription = "2"
        keypadNumber2.contentDescription = "2"
        setKeyPadForClicks(keypadNumber2, KeyPad(2))
        val keypad3 = keypadNumber3.findViewById<View>(R.id.keypad) as TextView
        keypad3.text = "3"
        keypad3.contentDescription = "3"
        keypadNumber3.contentDescription = "3"
        setKeyPadForClicks(keypadNumber3, KeyPad(3))
        val keypad4 = keypadNumber4.findViewById<View>(R.id.keypad) as TextView
        keypad4.text = "4"
        keypad4.contentDescription = "4"
        keypadNumber4.contentDescription = "4"
        setKeyPadForClicks(keypadNumber4, KeyPad(4))
        val keypad5 = keypadNumber5.findViewById<View>(R.id.keypad) as TextView
        keypad5.text = "5"
        keypad5.contentDescription = "5"
        keypadNumber5.contentDescription = "5"
        setKeyPadForClicks(keypadNumber5, KeyPad(5))
        val keypad6 = keypadNumber6.findViewById<View>(R.id.keypad) as TextView
        keypad6.text = "6"
        keypad6.contentDescription = "6"
        keypadNumber6.contentDescription = "6"
        setKeyPadForClicks(keypadNumber6, KeyPad(6))
        val keypad7 = keypadNumber7.findViewById<View>(R.id.keypad) as TextView
        keypad7.text = "7"
        keypad7.contentDescription = "7"
        keypadNumber7.contentDescription = "7"
        setKeyPadForClicks(keypadNumber7, KeyPad(7))
        val keypad8 = keypadNumber8.findViewById<View>(R.id.keypad) as TextView
        keypad8.text = "8"
        keypad8.contentDescription = "8"
        keypadNumber8.contentDescription = "8"
        setKeyPadForClicks(keypadNumber8, KeyPad(8))
        val keypad9 = keypadNumber9.findViewById<View>(R.id.keypad) as TextView
        keypad9.text = "9"
        keypad9.contentDescription = "9"
        keypadNumber9.contentDescription = "9"
        setKeyPadForClicks(keypadNumber9, KeyPad(9))
        // Besides building drawables, this gives the action key an ADD click listener by default.
        initActions()

        // The decimal key shows the currency decimal separator of the default locale.
        val numberFormat: DecimalFormat = NumberFormat.getCurrencyInstance(Locale.getDefault()) as DecimalFormat
        // The separator comes from the currency format symbols, e.g. "." for an English default
        // locale and "," for a German one.
        val formatSymbols = numberFormat.decimalFormatSymbols
        val decimalSeparator = formatSymbols.decimalSeparator.toString()
        keypadDecimal.text = decimalSeparator
        val paint = keypadDecimal.paint
        // Ascent is negative and usually larger in magnitude than descent, so the sum is typically
        // negative. For example, ascent -30.5 and descent 8.2 give -22.3, which truncates to -22.
        // That value is passed as top padding.
        val offset = (paint.ascent() + paint.descent()).toInt()
        keypadDecimal.setPadding(0, offset, 0, 0)
        // The decimal key emits type DECIMAL with value 0.
        setKeyPadForClicks(keypadNumberDecimal, KeyPad(KeyPadType.DECIMAL))
        keypadDoubleZero.text = "00"
        // The label shows the literal "00", while screen readers read a localized string instead.
        val string = context.getString(R.string.speech_in_app_keypad_double_zero)
        keypadNumberDoubleZero.contentDescription = string
        setKeyPadForClicks(keypadNumberDoubleZero, KeyPad(KeyPadType.DOUBLE_ZERO))
    }

    /**
     * Builds enabled and disabled variants of each action icon, wraps them in StateListDrawables,
     * and sets the default ADD icons and click handler. Each variant is loaded by a separate
     * create call and mutated before tinting so its tint stays on that instance. The !! operators
     * throw if a vector resource cannot be created.
     */
    private fun initActions() {
        val addToCart = VectorDrawableCompat.create(resources, R.drawable.otto_icon_symbols_shoppingcart_m, context.theme)
        val addToCartPlus = VectorDrawableCompat.create(resources, R.drawable.otto_icon_simpleandarrows_plus_xs, context.theme)
        (addToCart!!.mutate() as VectorDrawableCompat).setTint(ResourcesCompat.getColor(resources, R.color.iconDefault, context.theme))
        (addToCartPlus!!.mutate() as VectorDrawableCompat).setTint(ResourcesCompat.getColor(resources, R.color.iconDefault, context.theme))
        val addToCartDisabled = VectorDrawableCompat.create(resources, R.drawable.otto_icon_symbols_shoppingcart_m, context.theme)
        val addToCartPlusDisabled = VectorDrawableCompat.create(resources, R.drawable.otto_icon_simpleandarrows_plus_xs, context.theme)
        (addToCartDisabled!!.mutate() as VectorDrawableCompat).setTint(ResourcesCompat.getColor(resources, R.color.iconDisabled, context.theme))
        (addToCartPlusDisabled!!.mutate() as VectorDrawableCompat).setTint(ResourcesCompat.getColor(resources, R.color.iconDisabled, context.theme))
        addToCartDrawable = StateListDrawable()
        addToCartPlusDrawable = StateListDrawable()
        // A StateListDrawable uses the first state set that matches: state_enabled picks the
        // default tint, and the negated attribute picks the disabled tint.
        addToCartDrawable.addState(intArrayOf(android.R.attr.state_enabled), addToCart)
        addToCartPlusDrawable.addState(intArrayOf(android.R.attr.state_enabled), addToCartPlus)
        addToCartDrawable.addState(intArrayOf(-android.R.attr.state_enabled), addToCartDisabled)
        addToCartPlusDrawable.addState(intArrayOf(-android.R.attr.state_enabled), addToCartPlusDisabled)
        // In high-contrast themes both the larger backspace icon and a theme colour are used;
        // otherwise the regular icon gets iconDefault.
        val iconBackspace = if (context.theme.isHighContrast()) {
            R.drawable.otto_icon_symbols_backspace_l
        } else {
            R.drawable.otto_icon_symbols_backspace_m
        }
        val backspace = VectorDrawableCompat.create(resources, iconBackspace, context.theme)
        val backspaceDisabled = VectorDrawableCompat.create(resources, iconBackspace, context.theme)
        (backspaceDisabled!!.mutate() as VectorDrawableCompat).setTint(ResourcesCompat.getColor(resources, R.color.iconDisabled, context.theme))
        if (context.theme.isHighContrast()) {
            // The theme attribute is read with 0 as the fallback colour when it is missing.
            backspace?.setTint(context.theme.obtainColor(R.attr.contrast_color_primary, 0))
        } else {
            backspace?.setTint(ResourcesCompat.getColor(resources, R.color.iconDefault, context.theme))
        }
        backDrawable = StateListDrawable()
        backDrawable.addState(intArrayOf(android.R.attr.state_enabled), backspace)
        backDrawable.addState(intArrayOf(-android.R.attr.state_enabled), backspaceDisabled)
        // The plain enabled-tint drawables are shown at first; the state-list versions are
        // installed only by setAction(ADD).
        keypadAction0.setImageDrawable(addToCart)
        keypadAction1.setImageDrawable(addToCartPlus)
        val speechInAppKeypadAddToBucket = context.getString(R.string.accessibility_add_custom_amount_cart)
        keypadNumberAction.contentDescription = speechInAppKeypadAddToBucket
        setKeyPadForClicks(keypadNumberAction, KeyPad(KeyPadType.ADD))
    }

    /**
     * Replaces any previous listener on root. The KeyPad is captured once per call, but listener
     * is looked up on each tap.
     */
    private fun setKeyPadForClicks(root: View, keyPad: KeyPad) {
        root.setOnClickListener { v: View? -> listener?.onKeyPadPress(keyPad) }
    }

    /**
     * Reconfigures the action key's icons, accessibility text and emitted type. NONE leaves the
     * previous click listener in place and makes the container INVISIBLE, which keeps its layout
     * space and stops it receiving touches. ADD and BACK make it VISIBLE.
     */
    fun setAction(action: Action) {
        when (action) {
            Action.ADD -> {
                // State-list drawables pick their tint from the image views' enabled state.
                keypadAction0.setImageDrawable(addToCartDrawable)
                keypadAction1.setImageDrawable(addToCartPlusDrawable)
                keypadAction0.visibility = VISIBLE
                keypadAction1.visibility = VISIBLE
                val speechInAppKeypadAddToBucket = context.getString(R.string.accessibility_add_custom_amount_cart)
                keypadAction0.contentDescription = speechInAppKeypadAddToBucket
                keypadAction1.contentDescription = speechInAppKeypadAddToBucket
                keypadNumberAction.contentDescription = speechInAppKeypadAddToBucket
                setKeyPadForClicks(keypadNumberAction, KeyPad(KeyPadType.ADD))
            }
            Action.BACK -> {
                keypadAction0.setImageDrawable(backDrawable)
                keypadAction0.visibility = VISIBLE
                // Only one icon is used for BACK, so the plus slot is collapsed.
                keypadAction1.visibility = GONE
                keypadAction0.contentDescription = context.getString(R.string.accessibility_backspace)
                // The container and its icon are given different spoken labels.
                keypadNumberAction.contentDescription = context.getString(R.string.speech_in_app_keypad_delete_button)
                setKeyPadForClicks(keypadNumberAction, KeyPad(KeyPadType.BACK))
            }
            Action.NONE -> {
                keypadAction0.setImageDrawable(null)
                keypadAction1.setImageDrawable(null)
                keypadAction0.visibility = GONE
                keypadAction1.visibility = GONE
            }
        }
        keypadNumberAction.visibility = if (action == Action.NONE) INVISIBLE else VISIBLE
    }

    /**
     * Only the action container is toggled; a disabled view does not deliver clicks to its
     * listener.
     */
    fun setActionEnabled(enabled: Boolean) {
        keypadNumberAction.isEnabled = enabled
    }

    /**
     * Key containers are made non-clickable rather than disabled, which blocks taps without
     * changing how they are drawn. setOnClickListener marks a view clickable, so a later
     * setAction(ADD or BACK) makes the action key clickable again whatever was passed here.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        keypadNumber0.isClickable = enabled
        keypadNumber1.isClickable = enabled
        keypadNumber2.isClickable = enabled
        keypadNumber3.isClickable = enabled
        keypadNumber4.isClickable = enabled
        keypadNumber5.isClickable = enabled
        keypadNumber6.isClickable = enabled
        keypadNumber7.isClickable = enabled
        keypadNumber8.isClickable = enabled
        keypadNumber9.isClickable = enabled
        keypadNumberAction.isClickable = enabled
        keypadNumberDecimal.isClickable = enabled
        keypadNumberDoubleZero.isClickable = enabled
    }

    /**
     * Sets the listener that is notified when a key is pressed.
     */
    fun setKeyPadPressListener(listener: KeyPadPressListener?) {
        // Passing null stops delivery; the keys stay tappable but nothing is notified.
        this.listener = listener
    }

    /**
     * Shows exactly one of the decimal and double-zero keys, collapsing the other. Until this is
     * first called, their visibility is whatever the layout declares.
     */
    fun setKeypadMode(mode: Mode) {
        when (mode) {
            Mode.DECIMAL -> {
                keypadNumberDecimal.visibility = VISIBLE
                keypadNumberDoubleZero.visibility = GONE
            }
            Mode.DOUBLE_ZERO -> {
                keypadNumberDoubleZero.visibility = VISIBLE
                keypadNumberDecimal.visibility = GONE
            }
        }
    }

    /**
     * Both keys are toggled together, whichever one is currently visible.
     */
    fun setModeEnabled(enabled: Boolean) {
        keypadNumberDecimal.isEnabled = enabled
        keypadNumberDoubleZero.isEnabled = enabled
    }

    /**
     * Selects which extra key sits beside the digits in setKeypadMode.
     */
    enum class Mode {
        DECIMAL,
        DOUBLE_ZERO
    }

    /**
     * Selects the action key's look and behaviour: hidden, backspace, or add to cart.
     */
    enum class Action {
        NONE,
        BACK,
        ADD
    }
}
