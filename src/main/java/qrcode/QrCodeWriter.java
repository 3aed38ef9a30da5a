/*
 * Encodes a string as a QR code with ZXing's Encoder and scales the resulting module matrix into a
 * BitMatrix at least as large as requested. encode checks its arguments and reads the
 * error-correction level and quiet-zone width from the hints, defaulting to L and 4 modules. It
 * then hands the QRCode to renderMatrix for scaling and centring.
 */
package qrcode;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;

import java.util.Map;

/**
 * Writes QR codes based on ZXing library.
 */
public final class QrCodeWriter {

    /**
     * Draws each module as a multiple-by-multiple square, where multiple is the largest whole
     * factor that fits the symbol plus quiet zone in both directions, then centres the result. A
     * 21-module symbol with quiet zone 4 in a 200×200 request gives qrWidth 29, multiple 6 and
     * padding (200 − 126) / 2 = 37.
     */
    private static BitMatrix renderMatrix(
            QRCode code,
            int width,
            int height,
            int quietZone) {
        ByteMatrix input = code.getMatrix();
        if (input == null) {
            throw new IllegalStateException();
        }
        int inputWidth = input.getWidth();
        int inputHeight = input.getHeight();
        int qrWidth = inputWidth + (quietZone * 2);
        int qrHeight = inputHeight + (quietZone * 2);
        // The output never shrinks below the symbol plus quiet zone, so a request of 0 still
        // yields one pixel per module.
        int outputWidth = Math.max(width, qrWidth);
        int outputHeight = Math.max(height, qrHeight);
        int multiple = Math.min(outputWidth / qrWidth, outputHeight / qrHeight);
        // Padding is computed from the symbol alone, so the quiet zone comes out of this padding
        // rather than being drawn separately.
        int leftPadding = (outputWidth - (inputWidth * multiple)) / 2;
        int topPadding = (outputHeight - (inputHeight * multiple)) / 2;
        BitMatrix output = new BitMatrix(outputWidth, outputHeight);
        for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += multiple) {            
            for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += multiple) {
                if (input.get(inputX, inputY) == 1) {
                    output.setRegion(outputX, outputY, multiple, multiple);
                }
            }
        }
        return output;
    }

    public BitMatrix encode(
            String contents,
            BarcodeFormat format,
            int width,
            int height,
            Map hints) throws WriterException {
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }
        if (format != BarcodeFormat.QR_CODE) {
            throw new IllegalArgumentException(
                    "Can only encode QR_CODE, but got " + format);
        }
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Requested dimensions are too small: " 
                    + width + "x" + height);
        }
        ErrorCorrectionLevel ecLevel = ErrorCorrectionLevel.L;
        int quietZone = 4;
        if (hints != null) {
            if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                // The hint value is turned into a string and matched by enum name, so both
                // ErrorCorrectionLevel.H and "H" work; an unknown name throws
                // IllegalArgumentException.
                ecLevel = ErrorCorrectionLevel.valueOf(hints.get(
                        EncodeHintType.ERROR_CORRECTION).toString());
            }
            if (hints.containsKey(EncodeHintType.MARGIN)) {
                // A non-numeric margin throws NumberFormatException.
                quietZone = Integer.parseInt(hints.get(
                        EncodeHintType.MARGIN).toString());
            }
        }      
        // The full hints map is passed on to the Encoder as well.
        QRCode qr = Encoder.encode(contents, ecLevel, hints);
        return renderMatrix(qr, width, height, quietZone);
    }

}
