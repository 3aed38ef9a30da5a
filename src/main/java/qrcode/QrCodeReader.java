/*
 * Decodes a QR code from a binarized image into a ZXing Result. When the PURE_BARCODE hint is
 * present, decode samples the module grid straight from the bitmap; otherwise ZXing's Detector
 * locates and samples the symbol. Both paths feed one shared Decoder. The decoded text, raw bytes
 * and points are wrapped in a Result and enriched with metadata such as byte segments,
 * error-correction level and structured-append data. sampleGrid relies on computeModuleSize to
 * estimate the pixel size of one module.
 */
package qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.decoder.QRCodeDecoderMetaData;
import com.google.zxing.qrcode.detector.Detector;

import java.util.List;
import java.util.Map;

/**
 * Uses ZXing library to decode QR codes.
 */
public class QrCodeReader implements Reader {

    /**
     * Empty points array returned on the pure-barcode path, where no finder points are located.
     */
    private static final ResultPoint[] NO_POINTS = new ResultPoint[0];

    /**
     * One Decoder is held per reader and reused for every decode call.
     */
    private final Decoder decoder = new Decoder();

    @Override
    public Result decode(BinaryBitmap image) throws FormatException, NotFoundException, ChecksumException {
        // Passing null hints always takes the Detector path.
        return decode(image, null);
    }

    @Override
    public final Result decode(BinaryBitmap image, Map hints)
            throws FormatException, NotFoundException, ChecksumException {
        DecoderResult decoderResult;
        ResultPoint[] points;
        // PURE_BARCODE is tested by key presence only; its mapped value is never read.
        if (hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
            BitMatrix bits = sampleGrid(image.getBlackMatrix());
            decoderResult = decoder.decode(bits, hints);
            points = NO_POINTS;
        } else {
            DetectorResult detectorResult = new Detector(image.getBlackMatrix())
                    .detect(hints);
            decoderResult = decoder.decode(detectorResult.getBits(), hints);
            points = detectorResult.getPoints();
        }
        // When the decoder reports this metadata, the points are handed to it to correct for a
        // mirrored read; on the pure path the array is empty.
        if (decoderResult.getOther() instanceof QRCodeDecoderMetaData) {
            ((QRCodeDecoderMetaData)decoderResult.getOther()).applyMirroredCorrection(points);
        }      
        Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.QR_CODE);
        List byteSegments = decoderResult.getByteSegments();
        if (byteSegments != null) {
            result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.getECLevel();
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        if (decoderResult.hasStructuredAppend()) {
            result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE, decoderResult.getStructuredAppendSequenceNumber());
            result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_PARITY, decoderResult.getStructuredAppendParity());
        }
        result.putMetadata(ResultMetadataType.ERRORS_CORRECTED, decoderResult.getErrorsCorrected());
        // The identifier is "]Q" followed by the decoder's modifier, e.g. "]Q1" for a modifier of
        // 1.
        result.putMetadata(ResultMetadataType.SYMBOLOGY_IDENTIFIER, "]Q" + decoderResult.getSymbologyModifier());
        return result;
    }

    /**
     * Assumes the bitmap holds only an axis-aligned symbol bounded by its top-left and
     * bottom-right dark pixels, and reads each module near its centre by stepping moduleSize
     * pixels.
     */
    private static BitMatrix sampleGrid(BitMatrix image) throws NotFoundException {
        int[] leftTopBlack = image.getTopLeftOnBit();
        int[] rightBottomBlack = image.getBottomRightOnBit();
        // A blank image has no dark pixel, so there is nothing to sample.
        if (leftTopBlack == null || rightBottomBlack == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        float moduleSize = computeModuleSize(leftTopBlack, image);
        int top = leftTopBlack[1];
        int bottom = rightBottomBlack[1];
        int left = leftTopBlack[0];
        int right = rightBottomBlack[0];
        if (left >= right || top >= bottom) {
            throw NotFoundException.getNotFoundInstance();
        }
        // Non-square bounds are squared by recomputing the right edge from the height; top 10,
        // bottom 60, left 10, right 62 gives right = 60.
        if (bottom - top != right - left) {
            right = left + (bottom - top);
            if (right >= image.getWidth()) {
                throw NotFoundException.getNotFoundInstance(); 
            }
        }
        // Module counts are rounded from pixel spans; a span of 51 pixels with moduleSize 2.43
        // gives round(20.99) = 21 modules.
        int matrixWidth = Math.round((right - left + 1) / moduleSize);
        int matrixHeight = Math.round((bottom - top + 1) / moduleSize);
        if (matrixWidth <= 0 || matrixHeight <= 0) {
            throw NotFoundException.getNotFoundInstance();
        }
        if (matrixHeight != matrixWidth) {
            throw NotFoundException.getNotFoundInstance();
        }
        // Starting half a module in places each sample near a module's centre rather than its
        // edge.
        int nudge = (int)(moduleSize / 2.0f);
        top += nudge;
        left += nudge;
        // If the last column's sample would land past right, left is pulled back by the overshoot,
        // but only when that is within half a module; a larger overshoot is rejected as not found.
        // The same rule applies to the bottom row below.
        int offsetRight =  left + (int) (moduleSize * (matrixWidth - 1)) - right;
        if (offsetRight > 0) {
            if (offsetRight > nudge) {
                throw NotFoundException.getNotFoundInstance();
            }
            left -= offsetRight;
        }
        int offsetBottom = top + (int) (moduleSize * (matrixHeight - 1)) - bottom;
        if (offsetBottom > 0) {
            if (offsetBottom > nudge) {
                throw NotFoundException.getNotFoundInstance();
            }
            top -= offsetBottom;
        }
        BitMatrix bits = new BitMatrix(matrixWidth, matrixHeight);
        for (int y = 0; y < matrixHeight; y++) {
            // Each offset is computed from scratch as index times moduleSize, so truncation error
            // does not build up along a row.
            int iOffset = top + (int) (y * moduleSize); 
            for (int x = 0; x < matrixWidth; x++) {
                if (image.get(left + (int) (x * moduleSize), iOffset)) {
                    bits.set(x, y);
                }
            }
        }
        return bits;
    }

    /**
     * Walks diagonally from the top-left dark pixel until the fifth colour change, which crosses
     * the seven-module-wide finder pattern, so dividing the distance by 7 gives pixels per module.
     * With 3-pixel modules the fifth change is 21 pixels along, giving 3.0.
     */
    private static float computeModuleSize(int[] leftTopBlack, BitMatrix image) throws NotFoundException {
        int height = image.getHeight();
        int width = image.getWidth();
        int x = leftTopBlack[0];
        int y = leftTopBlack[1];
        boolean inBlack = true;
        int transitions = 0;
        while (x < width && y < height) {
            if (inBlack != image.get(x, y)) {
                if (++transitions == 5) {                    
                    break;
                }
                inBlack = !inBlack;
            }
            x++;
            y++;
        }
        // Reaching the image edge before five changes means no full finder pattern was crossed.
        if (x == width || y == height) {
            throw NotFoundException.getNotFoundInstance();
        }
        return (x - leftTopBlack[0]) / 7.0f;
    }

    /**
     * Nothing is cleared here; the reused Decoder is left as it is.
     */
    @Override
    public void reset() {
    }

}
