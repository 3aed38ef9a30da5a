/*
 * Checks that ButtonAttributes reads a button's size and variant from styled attributes given as
 * enum ordinals and exposes them as shape and variant. When no attribute is set, it falls back to
 * ButtonSize.DEFAULT and ButtonVariant.PRIMARY.
 */
package app.theme

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.altavo.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ButtonAttributesTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun styledAttributesPickSizeAndVariantAndMissingOnesKeepTheDefaults() {
        // Enum values go in as their ordinal strings, so reordering either enum changes which
        // constant a given attribute value selects.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.button_size, ButtonSize.COMPACT.ordinal.toString())
            .addAttribute(R.attr.button_variant, ButtonVariant.DESTRUCTIVE_SOLID.ordinal.toString())
            .build()
        val set = ButtonAttributes(context.obtainStyledAttributes(attrs, R.styleable.OttoButton))
        assertEquals(ButtonSize.COMPACT, set.shape)
        assertEquals(ButtonVariant.DESTRUCTIVE_SOLID, set.variant)
        assertEquals(R.color.destructiveSolidBackground, set.variant.background)
        // A COMPACT button's horizontal padding resource resolves to 12 dp, so at density 2 this
        // is 24 px.
        assertEquals(12f * context.resources.displayMetrics.density,
            context.resources.getDimension(set.shape.horizontalPadding), 0.01f)

        val none = ButtonAttributes(context.obtainStyledAttributes(Robolectric.buildAttributeSet().build(), R.styleable.OttoButton))
        assertEquals(ButtonSize.DEFAULT, none.shape)
        assertEquals(ButtonVariant.PRIMARY, none.variant)
    }
}
