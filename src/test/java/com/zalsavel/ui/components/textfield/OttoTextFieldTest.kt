package com.zalsavel.ui.components.textfield

import android.text.InputType
import android.os.Parcelable
import android.util.SparseArray
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import uiresources.R

@RunWith(RobolectricTestRunner::class)
class OttoTextFieldTest {

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    private fun field(vararg attributes: Pair<Int, String>): OttoTextField {
        val builder = Robolectric.buildAttributeSet()
        attributes.forEach { (attr, value) -> builder.addAttribute(attr, value) }
        return OttoTextField(activity, builder.build()).also {
            it.id = View.generateViewId()
            activity.setContentView(it)
        }
    }

    @Test
    fun takesItsAttributesAndShowsErrorAndDefaultStates() {
        val field = field(
            R.attr.textFieldHint to "Tip 1",
            R.attr.textFieldHelperText to "In percent",
            R.attr.textFieldText to "15",
        )
        assertEquals("Tip 1", field.textInputLayout.hint.toString())
        assertEquals("In percent", field.textInputLayout.helperText.toString())
        assertEquals("15", field.getText())
        // the screens find the field from its focused edit text, three parents up
        assertSame(field, field.textInputEditText.parent.parent.parent)

        field.setErrorState("Too high")
        assertEquals("Too high", field.textInputLayout.error.toString())
        assertTrue(field.textInputLayout.isErrorEnabled)
        field.setErrorState("")
        assertEquals("Too high", field.textInputLayout.error.toString())

        field.resetToDefault()
        assertFalse(field.textInputLayout.isErrorEnabled)
        assertEquals("15", field.getText())
    }

    @Test
    fun disabledAttributeDisablesTheFieldAndStateSurvivesRecreation() {
        val disabled = field(R.attr.textFieldDisabled to "true")
        assertFalse(disabled.textInputEditText.isEnabled)
        assertFalse(disabled.textInputLayout.isEnabled)

        val field = field()
        field.setTextValue("20")
        field.setErrorState("Too high")
        val saved = SparseArray<Parcelable>()
        field.saveHierarchyState(saved)
        field.setTextValue("")
        field.resetToDefault()
        field.restoreHierarchyState(saved)
        assertEquals("20", field.getText())
        assertTrue(field.textInputLayout.isErrorEnabled)
    }

    @Test
    fun passwordEndIconTogglesTheTextVisibility() {
        val password = field(android.R.attr.inputType to "textPassword")
        password.setTextValue("1234")
        password.textInputLayout.findViewById<View>(R.id.text_input_end_icon).performClick()
        assertEquals(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.textInputEditText.inputType)
        password.textInputLayout.findViewById<View>(R.id.text_input_end_icon).performClick()
        assertEquals(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD, password.textInputEditText.inputType)
    }
}
