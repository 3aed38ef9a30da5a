package illustration

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.altavo.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IllustrationAttributesTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun attributes(vararg values: Pair<Int, String>) = IllustrationAttributes(
        context.obtainStyledAttributes(
            Robolectric.buildAttributeSet().apply { values.forEach { addAttribute(it.first, it.second) } }.build(),
            R.styleable.OttoIllustration
        )
    )

    @Test
    fun ordinalAndPaletteIndexSelectTheIllustrationAndItsColour() {
        val set = attributes(
            R.attr.illustration to Illustration.KLARNA_TORLATRO_2.ordinal.toString(),
            R.attr.illustration_palette to "3"
        )
        assertEquals(Illustration.KLARNA_TORLATRO_2, set.illustration)
        assertEquals(Palette.TURMERIC, set.color)
        assertNotNull(context.getDrawable(set.illustration!!.id))
        assertEquals(0xFFF2B632.toInt(), context.getColor(set.color.colorRes))
    }

    @Test
    fun missingIllustrationIsNullAndUnknownPaletteFallsBackToDefault() {
        val set = attributes(R.attr.illustration_palette to "9")
        assertNull(set.illustration)
        assertEquals(Palette.DEFAULT, set.color)
        assertNull(Illustration.fromOrdinal(Illustration.values().size))
    }
}
