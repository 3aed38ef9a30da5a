/*
 * Reads every OttoTextField XML attribute from a TypedArray into properties once, in init. It then
 * recycles the array. The setters are private, so afterwards only overrideRightIcon changes a
 * value. A caller obtains the TypedArray, constructs this class and reads the properties.
 */
package fieldstate

import android.content.res.TypedArray
import android.text.InputType
import uiresources.R

/**
 * The XML attributes of an OttoTextField, read once. Only the right icon changes later, through
 * [overrideRightIcon].
 */
data class ClosedState(private val attrsTypedArray: TypedArray) {

    /**
     * 0, the getResourceId default, means no icon.
     */
    var rightIcon: Int = 0
        private set
    var leftIcon: Int = 0
        private set
    var initialState: FailedState = FailedState.DEFAULT
        private set
    var leftIconDescription: String? = null
        private set
    var rightIconDescription: String? = null
        private set
    var clearIconDescription: String? = null
        private set
    var showPasswordIconDescription: String? = null
        private set
    var hidePasswordIconDescription: String? = null
        private set
    var textFieldContentDescription: String? = null
        private set
    var disableCopyPaste: Boolean = false
        private set
    var sandboxMode: Boolean = false
        private set
    var inputType: Int = InputType.TYPE_CLASS_TEXT
        private set
    var hintText: String? = null
        private set
    var enableClearButton: Boolean = false
        private set
    var tfcDisabled: Boolean = false
        private set
    var requestFocus: Boolean = false
        private set
    var helperText: CharSequence? = null
        private set
    var textValue: String? = null
        private set
    var placeHolderText: String? = null
        private set
    var alternativeLayout: Boolean = false
        private set

    init {
        try {
            with(attrsTypedArray) {
                rightIcon = getResourceId(R.styleable.OttoTextField_textFieldRightIcon, 0)
                leftIcon = getResourceId(R.styleable.OttoTextField_textFieldLeftIcon, 0)
                // The attribute's integer indexes FailedState.values(); 0 or an absent attribute
                // gives DEFAULT, and a value outside 0..3 throws.
                initialState = FailedState.values()[getInt(R.styleable.OttoTextField_textFieldState, 0)]
                leftIconDescription = getString(R.styleable.OttoTextField_textFieldLeftIconDescription)
                rightIconDescription = getString(R.styleable.OttoTextField_textFieldRightIconDescription)
                clearIconDescription = getString(R.styleable.OttoTextField_textFieldClearIconDescription)
                showPasswordIconDescription = getString(R.styleable.OttoTextField_textFieldShowPasswordIconDescription)
                hidePasswordIconDescription = getString(R.styleable.OttoTextField_textFieldHidePasswordIconDescription)
                textFieldContentDescription = getString(R.styleable.OttoTextField_textFieldContentDescription)
                disableCopyPaste = getBoolean(R.styleable.OttoTextField_textFieldDisableCopyPaste, false)
                sandboxMode = getBoolean(R.styleable.OttoTextField_textFieldSandboxMode, false)
                // The default applies only when the attribute is absent.
                inputType = getInt(R.styleable.OttoTextField_android_inputType, InputType.TYPE_CLASS_TEXT)
                hintText = getString(R.styleable.OttoTextField_textFieldHint)
                enableClearButton = getBoolean(R.styleable.OttoTextField_textFieldEnableClearButton, false)
                tfcDisabled = getBoolean(R.styleable.OttoTextField_textFieldDisabled, false)
                requestFocus = getBoolean(R.styleable.OttoTextField_textFieldRequestFocus, false)
                // getText keeps styled spans, which is why helperText is a CharSequence while the
                // other texts use getString.
                helperText = getText(R.styleable.OttoTextField_textFieldHelperText)
                textValue = getString(R.styleable.OttoTextField_textFieldText)
                placeHolderText = getString(R.styleable.OttoTextField_textFieldPlaceholder)
                alternativeLayout = getBoolean(R.styleable.OttoTextField_textFieldAlternativeLayout, false)
            }
        } finally {
            // The array is recycled in finally even when a read throws, so it must not be read
            // after construction.
            attrsTypedArray.recycle()
        }
    }

    /**
     * Only stores the new id; it takes effect wherever rightIcon is read next.
     */
    fun overrideRightIcon(drawable: Int) {
        rightIcon = drawable
    }

    /**
     * Prints only the array reference, so the values read from it don't appear.
     */
    override fun toString() = "OttoTextFieldAttr(attrsTypedArray=$attrsTypedArray)"
}
