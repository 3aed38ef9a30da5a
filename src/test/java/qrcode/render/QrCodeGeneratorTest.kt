package qrcode.render

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import qrcode.util.QrUtils

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrCodeGeneratorTest {

    private val payload = "https://pay.example/checkout/5f2c9a"

    @Test
    fun rendersAReadableCodeWithTheLogoInItsMiddle() {
        val logo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val bitmap = QrCodeGenerator().render(
            QrCodeRenderOptions(value = payload, width = 300, logoConfig = LogoConfig(bitmap = logo))
        )!!
        assertEquals(300, bitmap.width)
        assertEquals(300, bitmap.height)
        assertTrue(QrUtils.canDecode(bitmap, payload))
        assertEquals(Color.RED, bitmap.getPixel(150, 150))
        assertEquals(Color.WHITE, bitmap.getPixel(2, 2))
    }

    @Test
    fun sameColourForCodeAndBackgroundIsRefused() {
        assertThrows(IllegalStateException::class.java) {
            QrCodeGenerator().renderBitmap(QrCodeRenderOptions(payload, 200, colorCode = Color.WHITE))
        }
    }
}
