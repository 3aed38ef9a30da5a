/*
 * Round-trips a PDF417 code. ZXing's PDF417Writer draws the text, and Pdf417Reader must decode the
 * same text and report the PDF_417 format. A QR code given to the same reader must yield
 * NotFoundException.
 */
package barcode.pdf417;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;
import org.junit.Test;
import qrcode.QrCodeWriter;
import qrcode.QrCodeWriterReaderTest;

public class Pdf417ReaderTest {

    @Test
    public void readsAPdf417CodeAndFindsNoneInAQrCode() throws Exception {
        BitMatrix matrix = new PDF417Writer().encode("TRIP-4711;EUR;2350", BarcodeFormat.PDF_417, 400, 150);
        // The image helper of QrCodeWriterReaderTest turns the bit matrix into the image that the
        // reader decodes.
        Result result = new Pdf417Reader().decode(QrCodeWriterReaderTest.image(matrix));
        assertEquals("TRIP-4711;EUR;2350", result.getText());
        assertEquals(BarcodeFormat.PDF_417, result.getBarcodeFormat());

        BitMatrix qr = new QrCodeWriter().encode("TRIP-4711", BarcodeFormat.QR_CODE, 200, 200, null);
        assertThrows(NotFoundException.class, () -> new Pdf417Reader().decode(QrCodeWriterReaderTest.image(qr)));
    }
}
