/*
 * Finds PDF417 symbols in a binary image and decodes them into results. decodeAll runs the
 * detector, then decodes the symbol at each detected set of corner points. The decoding uses
 * points 4 to 7 and a codeword width range from minWidth and maxWidth. It then attaches
 * error-correction, orientation and symbology metadata to each result. decode asks for a single
 * symbol and returns the first result.
 */
package barcode.pdf417;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;

import com.google.zxing.common.DecoderResult;
import com.google.zxing.pdf417.PDF417ResultMetadata;
import com.google.zxing.pdf417.decoder.PDF417ScanningDecoder;
import com.google.zxing.pdf417.detector.Detector;
import com.google.zxing.pdf417.detector.PDF417DetectorResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This implementation can detect and decode PDF417 codes in an image.
 */
public final class Pdf417Reader implements Reader {

  /**
   * Shared zero-length array, so toArray allocates an array of exactly the right size.
   */
  private static final Result[] EMPTY_RESULTS = new Result[0];

  /**
   * With multiple false the detector is asked for one symbol. A detection or decoding failure
   * propagates as the declared exception, so no partial list is returned.
   */
  private static Result[] decodeAll(BinaryBitmap image, Map hints, boolean multiple)
      throws ChecksumException, FormatException, NotFoundException {
    List<Result> results = new ArrayList<>();
    PDF417DetectorResult detectionResult = Detector.detect(image, hints, multiple);
    for (ResultPoint[] points : detectionResult.getPoints()) {
      DecoderResult decodedResult = PDF417ScanningDecoder.decode(detectionResult.getBits(), points[4], points[5], points[6],
          points[7], minWidth(points), maxWidth(points));
      Result result = new Result(decodedResult.getText(), decodedResult.getRawBytes(), points,
          BarcodeFormat.PDF_417);
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, decodedResult.getECLevel());
      result.putMetadata(ResultMetadataType.ERRORS_CORRECTED, decodedResult.getErrorsCorrected());
      result.putMetadata(ResultMetadataType.ERASURES_CORRECTED, decodedResult.getErasures());
      PDF417ResultMetadata pdf417ExtraMetadata = (PDF417ResultMetadata) decodedResult.getOther();
      if (pdf417ExtraMetadata != null) {
        result.putMetadata(ResultMetadataType.PDF417_EXTRA_METADATA, pdf417ExtraMetadata);
      }
      result.putMetadata(ResultMetadataType.ORIENTATION, detectionResult.getRotation());
      // The identifier is the prefix ]L followed by the decoder's symbology modifier, for example
      // ]L2 when the modifier is 2.
      result.putMetadata(ResultMetadataType.SYMBOLOGY_IDENTIFIER, "]L" + decodedResult.getSymbologyModifier());
      results.add(result);
    }
    return results.toArray(EMPTY_RESULTS);
  }

  /**
   * Largest horizontal span among the four point pairs. The two pairs that end on points 2 and 3
   * are scaled by 17/18 in integer arithmetic, so a span of 36 counts as 34. Missing points give
   * 0, so they never win.
   */
  private static int maxWidth(ResultPoint[] p) {
    return Math.max(
        Math.max(distanceOrZero(p[0], p[4]), distanceOrZero(p[6], p[2]) * 17 / 18),
        Math.max(distanceOrZero(p[1], p[5]), distanceOrZero(p[7], p[3]) * 17 / 18));
  }

  private static int distanceOrZero(ResultPoint a, ResultPoint b) {
    if (a == null || b == null) {
      return 0;
    }
    return (int) Math.abs(a.getX() - b.getX());
  }

  /**
   * Smallest of the same four spans. Missing points give Integer.MAX_VALUE so they never win, and
   * if every point is missing the result stays Integer.MAX_VALUE.
   */
  private static int minWidth(ResultPoint[] p) {
    return Math.min(
        Math.min(distanceOrMax(p[0], p[4]), distanceOrMax(p[6], p[2]) * 17 / 18),
        Math.min(distanceOrMax(p[1], p[5]), distanceOrMax(p[7], p[3]) * 17 / 18));
  }

  private static int distanceOrMax(ResultPoint a, ResultPoint b) {
    if (a == null || b == null) {
      return Integer.MAX_VALUE;
    }
    return (int) Math.abs(a.getX() - b.getX());
  }

  @Override
  public Result decode(BinaryBitmap image) throws NotFoundException, FormatException, ChecksumException {
    return decode(image, null);
  }

  @Override
  public Result decode(BinaryBitmap image, Map hints)
      throws NotFoundException, FormatException, ChecksumException {
    
    Result[] result = decodeAll(image, hints, false);
    // An empty array means nothing was decoded. The one-argument decode reaches this method with
    // null hints.
    if (result.length == 0 || result[0]==null) {
      throw NotFoundException.getNotFoundInstance();
    } else {
      return result[0];
    }
  }

  @Override
  public void reset() {
  }
}
