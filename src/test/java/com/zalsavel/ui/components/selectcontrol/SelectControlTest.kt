package com.zalsavel.ui.components.selectcontrol

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SelectControlTest {

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    @Test
    fun checkboxTakesItsAttributesTogglesOnClickAndReportsChanges() {
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.selectControlLabel, "Accept tips")
            .addAttribute(android.R.attr.checked, "true")
            .build()
        val checkbox = CheckboxComponent(activity, attrs)
        assertTrue(checkbox.isChecked)
        assertEquals("Accept tips", checkbox.selectControlLabel.text.toString())
        assertEquals(View.VISIBLE, checkbox.selectControlIndicator.visibility)

        val added = mutableListOf<Boolean>()
        val set = mutableListOf<String>()
        checkbox.addOnCheckedChangeListener { _, isChecked -> added += isChecked }
        checkbox.setOnCheckedChangeListener { _, _ -> set += "first" }
        // a second set replaces the first; the added listener stays
        checkbox.setOnCheckedChangeListener { _, _ -> set += "second" }
        checkbox.performClick()
        assertFalse(checkbox.isChecked)
        assertEquals(View.GONE, checkbox.selectControlIndicator.visibility)
        checkbox.isChecked = false
        assertEquals(listOf(false), added)
        assertEquals(listOf("second"), set)
    }

    @Test
    fun aListenerMayReplaceTheSetListenerWhileBeingNotified() {
        val checkbox = CheckboxComponent(activity)
        val heard = mutableListOf<String>()
        checkbox.setOnCheckedChangeListener { _, _ ->
            heard += "set"
            checkbox.setOnCheckedChangeListener { _, _ -> heard += "reset" }
        }
        checkbox.addOnCheckedChangeListener { _, _ -> heard += "added" }
        checkbox.isChecked = true
        assertEquals(listOf("set", "added"), heard)
    }

    @Test
    fun radioGroupKeepsOneButtonCheckedAndACheckedButtonIgnoresClicks() {
        val group = RadiobuttonGroupComponent(activity)
        val amount = RadiobuttonComponent(activity)
        val percentage = RadiobuttonComponent(activity)
        group.addView(amount)
        group.addView(percentage)

        amount.performClick()
        assertTrue(amount.isChecked)
        percentage.performClick()
        assertTrue(percentage.isChecked)
        assertFalse(amount.isChecked)
        percentage.performClick()
        assertTrue(percentage.isChecked)

        percentage.setHintText("In percent of the amount")
        assertEquals(View.VISIBLE, percentage.selectControlHintText.visibility)
        percentage.setHintText(null)
        assertEquals(View.GONE, percentage.selectControlHintText.visibility)
    }

    @Test
    fun disabledSwitchShowsTheStaticDisabledIndicator() {
        val switch = SwitchComponent(activity)
        switch.isChecked = true
        assertTrue(switch.selectControlIndicator.drawable is AnimatedVectorDrawableCompat)
        switch.setSwitchEnabled(false)
        assertTrue(switch.selectControlIndicator.drawable is VectorDrawableCompat)
        assertTrue(switch.isChecked)
    }
}
