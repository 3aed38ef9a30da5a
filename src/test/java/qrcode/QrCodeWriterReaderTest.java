package qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import java.util.Map;
import org.junit.Test;

public class QrCodeWriterReaderTest {

    public static BinaryBitmap image(BitMatrix matrix) {
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(matrix.getWidth(), matrix.getHeight(), pixels)));
    }

    @Test
    public void writtenCodeReadsBackWithAndWithoutPureBarcode() throws Exception {
        BitMatrix matrix = new QrCodeWriter().encode("fare 12.50 EUR", BarcodeFormat.QR_CODE, 200, 200,
                Map.of(EncodeHintType.ERROR_CORRECTION, "Q", EncodeHintType.MARGIN, 2));
        assertEquals(200, matrix.getWidth());

        Result detected = new QrCodeReader().decode(image(matrix));
        assertEquals("fare 12.50 EUR", detected.getText());
        assertEquals("Q", detected.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL));
        assertTrue(detected.getResultPoints().length >= 3);

        Result pure = new QrCodeReader().decode(image(matrix), Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE));
        assertEquals("fare 12.50 EUR", pure.getText());
        assertEquals(0, pure.getResultPoints().length);
    }

    @Test
    public void writerRejectsEmptyContentsOtherFormatsAndNegativeSizes() {
        QrCodeWriter writer = new QrCodeWriter();
        assertThrows(IllegalArgumentException.class, () -> writer.encode("", BarcodeFormat.QR_CODE, 10, 10, null));
        assertThrows(IllegalArgumentException.class, () -> writer.encode("x", BarcodeFormat.PDF_417, 10, 10, null));
        assertThrows(IllegalArgumentException.class, () -> writer.encode("x", BarcodeFormat.QR_CODE, -1, 10, null));
    }
}
