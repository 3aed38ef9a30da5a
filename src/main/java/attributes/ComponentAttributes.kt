package attributes

import android.content.res.TypedArray
import com.zalsavel.ui.components.selectcontrol.R

/**
 * The XML attributes of a select control (checkbox, radio button, switch), read once.
 */
data class ComponentAttributes(private val attrsTypedArray: TypedArray) {

    private var labelText: String? = null
    private var defaultContentDescription: String? = null
    private var errorContentDescription: String? = null
    private var errorState = false
    private var checked = false
    private var enabled = true
    private var clickable = true

    init {
        try {
            with(attrsTypedArray) {
                labelText = getString(R.styleable.SelectControlComponent_selectControlLabel)
                defaultContentDescription = getString(R.styleable.SelectControlComponent_selectControlContentDescription)
                errorContentDescription = getString(R.styleable.SelectControlComponent_selectControlErrorContentDescription)
                errorState = getBoolean(R.styleable.SelectControlComponent_selectControlErrorState, false)
                checked = getBoolean(R.styleable.SelectControlComponent_android_checked, false)
                enabled = getBoolean(R.styleable.SelectControlComponent_android_enabled, true)
                clickable = getBoolean(R.styleable.SelectControlComponent_android_clickable, true)
            }
        } finally {
            attrsTypedArray.recycle()
        }
    }

    fun labelText() = labelText
    fun defaultContentDescription() = defaultContentDescription
    fun errorContentDescription() = errorContentDescription
    fun errorState() = errorState
    fun checked() = checked
    fun enabled() = enabled
    fun clickable() = clickable

    override fun toString() = "SelectControlAttr(attrsTypedArray=$attrsTypedArray)"
}
