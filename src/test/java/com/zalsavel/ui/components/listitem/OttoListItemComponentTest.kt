/*
 * Checks OttoListItemComponent under Robolectric, built inside an AppCompatActivity. An attribute
 * set chooses its type and texts, and setters then show or hide each part. Each part's container
 * is visible only while it has something to show, either text or a custom view. The trailing icon
 * appears only on an interactive item.
 */
package com.zalsavel.ui.components.listitem

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import listitem.ListItemType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ui.R

@RunWith(RobolectricTestRunner::class)
class OttoListItemComponentTest {

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    @Test
    fun showsTheTextsItsAttributesGiveAndReportsClicks() {
        // The type attribute is given as the string "interactive" and maps to
        // ListItemType.INTERACTIVE.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.listItemType, "interactive")
            .addAttribute(R.attr.listItemLeadingPrimaryText, "Serial number")
            .addAttribute(R.attr.listItemTrailingPrimaryText, "1234")
            .build()
        val item = OttoListItemComponent(activity, attrs)

        assertEquals(ListItemType.INTERACTIVE, item.listItemType)
        assertEquals("Serial number", item.leadingPrimaryTextView.text.toString())
        assertEquals(View.VISIBLE, item.leadingPrimarySecondaryContainer.visibility)
        assertEquals("1234", item.trailingPrimaryTextView.text.toString())
        assertEquals(View.VISIBLE, item.trailingPrimarySecondaryContainer.visibility)
        // no secondary text and no icon were given
        assertEquals(View.GONE, item.leadingSecondaryContainer.visibility)
        assertEquals(View.GONE, item.leadingContainer.visibility)

        var clicks = 0
        item.setOnClickListener { clicks++ }
        item.performClick()
        assertEquals(1, clicks)
    }

    @Test
    fun emptyTextHidesItsPartAndTheTrailingIconNeedsAnInteractiveItem() {
        // Built without attributes, the item defaults to STATIC.
        val item = OttoListItemComponent(activity)
        assertEquals(ListItemType.STATIC, item.listItemType)

        item.setLeadingPrimaryText("Title")
        assertEquals(View.VISIBLE, item.leadingPrimarySecondaryContainer.visibility)
        // Null text hides both the text view and its container.
        item.setLeadingPrimaryText(null)
        assertEquals(View.GONE, item.leadingPrimaryTextView.visibility)
        assertEquals(View.GONE, item.leadingPrimarySecondaryContainer.visibility)

        item.setTrailingIconDrawable(R.drawable.otto_text_field_clear_icon)
        // On a static item the icon stays hidden even with a drawable set. The same call after
        // switching to INTERACTIVE shows it, and the item is then clickable.
        assertEquals(View.GONE, item.trailingIconView.visibility)
        item.setListItemType(ListItemType.INTERACTIVE)
        item.setTrailingIconDrawable(R.drawable.otto_text_field_clear_icon)
        assertEquals(View.VISIBLE, item.trailingIconView.visibility)
        assertTrue(item.isClickable)

        // a custom layout keeps its container shown while the text stays empty
        item.setLeadingSecondaryCustomLayout(R.layout.otto_message_component)
        // The layout is inflated into the leading secondary slot.
        assertNotNull(item.leadingSecondaryCustomView)
        item.setLeadingSecondaryText(null)
        assertEquals(View.VISIBLE, item.leadingSecondaryContainer.visibility)
    }
}
