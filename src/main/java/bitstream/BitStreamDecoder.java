/*
 * Turns a bit sequence into text by moving a cursor through it in one of three reading modes:
 * alphanumeric, lower, or mixed, which reads pairs of values. decode calls decodeChunk repeatedly.
 * Each call clears the shared buffer, seeds it with any digit left over from the previous chunk
 * and runs decodeSegment, which dispatches on the cursor's mode until a mode finishes or makes no
 * progress. When a mode can read no further, a fixed bit pattern can move the cursor into another
 * mode. The cursor's mode is not reset between chunks.
 */
package bitstream;

import bitarray.BitSource;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;

final class BitStreamDecoder {
  private final BitSource bits;
  private final StringBuilder buffer = new StringBuilder();
  private final BitCursor cursor = new BitCursor();

  BitStreamDecoder(BitSource bits) {
    this.bits = bits;
  }

  /**
   * Reads 5 bits first: 15 gives '$' and 5..14 give the digits 0..9 (7 gives 48+7-5, the character
   * '2'). Otherwise it rereads 6 bits from the same start: 32..57 become token+33 (32 gives 'A'),
   * 58..62 are remapped by the switch, and any other value throws IllegalStateException.
   */
  private DecodedChar readAlphanumeric(int current) {
    int token = this.readBits(current, 5);
    if (token == 15) {
      return new DecodedChar(current + 5, '$');
    }
    if (token >= 5 && token < 15) {
      return new DecodedChar(current + 5, (char)(48 + token - 5));
    }
    token = this.readBits(current, 6);
    if (token >= 32 && token < 58) {
      return new DecodedChar(current + 6, (char)(token + 33));
    }
    switch (token) {
      case 58: {
        token = 42;
        break;
      }
      case 59: {
        token = 44;
        break;
      }
      case 60: {
        token = 45;
        break;
      }
      case 61: {
        token = 46;
        break;
      }
      case 62: {
        token = 47;
        break;
      }
      default: {
        throw new IllegalStateException("Decoding invalid alphanumeric value: " + token);
      }
    }
    return new DecodedChar(current + 6, (char)token);
  }

  /**
   * Same 5-bit start as readAlphanumeric, then 7 bits: 64..89 add 1 (64 gives 'A') and 90..115 add
   * 7 (90 gives 'a'). Failing those, 8 bits in 232..252 go through the table; anything else raises
   * FormatException. canReadLower accepts exactly these ranges.
   */
  private DecodedChar readLowerChar(int current) throws FormatException {
    int token = this.readBits(current, 5);
    if (token == 15) {
      return new DecodedChar(current + 5, '$');
    }
    if (token >= 5 && token < 15) {
      return new DecodedChar(current + 5, (char)(48 + token - 5));
    }
    token = this.readBits(current, 7);
    if (token >= 64 && token < 90) {
      return new DecodedChar(current + 7, (char)(token + 1));
    }
    if (token >= 90 && token < 116) {
      return new DecodedChar(current + 7, (char)(token + 7));
    }
    token = this.readBits(current, 8);
    switch (token) {
      case 232: {
        token = 33;
        break;
      }
      case 233: {
        token = 34;
        break;
      }
      case 234: {
        token = 37;
        break;
      }
      case 235: {
        token = 38;
        break;
      }
      case 236: {
        token = 39;
        break;
      }
      case 237: {
        token = 40;
        break;
      }
      case 238: {
        token = 41;
        break;
      }
      case 239: {
        token = 42;
        break;
      }
      case 240: {
        token = 43;
        break;
      }
      case 241: {
        token = 44;
        break;
      }
      case 242: {
        token = 45;
        break;
      }
      case 243: {
        token = 46;
        break;
      }
      case 244: {
        token = 47;
        break;
      }
      case 245: {
        token = 58;
        break;
      }
      case 246: {
        token = 59;
        break;
      }
      case 247: {
        token = 60;
        break;
      }
      case 248: {
        token = 61;
        break;
      }
      case 249: {
        token = 62;
        break;
      }
      case 250: {
        token = 63;
        break;
      }
      case 251: {
        token = 95;
        break;
      }
      case 252: {
        token = 32;
        break;
      }
      default: {
        throw FormatException.getFormatInstance();
      }
    }
    return new DecodedChar(current + 8, (char)token);
  }

  /**
   * Packs two values in 7 bits: subtract 8, then divide by 11 and take the remainder, so a 7-bit
   * value of 50 gives 42, which yields 3 and 9. With fewer than 7 bits left, it reads 4 bits
   * instead: 0 yields 10 and any other value yields that value minus 1. The second value is then
   * 10 and the position moves to the end of the data.
   */
  private MixedRead readMixedChar(int current) throws FormatException {
    MixedRead read;
    if (current + 7 > this.bits.getSize()) {
      int lastToken = this.readBits(current, 4);
      read = new MixedRead(this.bits.getSize(), lastToken == 0 ? 10 : lastToken - 1, 10);
    } else {
      int shiftedToken = this.readBits(current, 7) - 8;
      read = new MixedRead(current + 7, shiftedToken / 11, shiftedToken % 11);
    }
    return read;
  }

  /**
   * Reads n bits, most significant first; bits 1,0,1 give 4+1 = 5.
   */
  static int extractBits(BitSource bits, int start, int n) {
    int token = 0;
    for (int i = 0; i < n; ++i) {
      if (!bits.get(start + i)) continue;
      token |= 1 << n - i - 1;
    }
    return token;
  }

  /**
   * True only when three zero bits lie fully inside the data.
   */
  private boolean isEndBlock(int index) {
    if (index + 3 > this.bits.getSize()) {
      return false;
    }
    for (int i = index; i < index + 3; ++i) {
      if (!this.bits.get(i)) continue;
      return false;
    }
    return true;
  }

  /**
   * Matches the five-bit pattern 00100 but checks only the bits that exist, so near the end a
   * short run such as 00 also matches.
   */
  private boolean isMixedShift(int index) {
    if (index + 1 > this.bits.getSize()) {
      return false;
    }
    for (int i = 0; i < 5; ++i) {
      if (i + index >= this.bits.getSize()) break;
      if (i == 2) {
        if (this.bits.get(index + 2)) continue;
        return false;
      }
      if (!this.bits.get(index + i)) continue;
      return false;
    }
    return true;
  }

  /**
   * Four zero bits, likewise cut short at the end of the data.
   */
  private boolean isPunctLatch(int index) {
    if (index + 1 > this.bits.getSize()) {
      return false;
    }
    for (int i = 0; i < 4; ++i) {
      if (i + index >= this.bits.getSize()) break;
      if (!this.bits.get(index + i)) continue;
      return false;
    }
    return true;
  }

  private boolean canReadAlphanumeric(int current) {
    int token;
    if (current + 5 > this.bits.getSize()) {
      return false;
    }
    token = this.readBits(current, 5);
    if (token >= 5 && token < 16) {
      return true;
    }
    if (current + 6 > this.bits.getSize()) {
      return false;
    }
    token = this.readBits(current, 6);
    return token >= 16 && token < 63;
  }

  private boolean canReadLower(int current) {
    int token;
    if (current + 5 > this.bits.getSize()) {
      return false;
    }
    token = this.readBits(current, 5);
    if (token >= 5 && token < 16) {
      return true;
    }
    if (current + 7 > this.bits.getSize()) {
      return false;
    }
    token = this.readBits(current, 7);
    if (token >= 64 && token < 116) {
      return true;
    }
    if (current + 8 > this.bits.getSize()) {
      return false;
    }
    token = this.readBits(current, 8);
    return token >= 232 && token < 253;
  }

  /**
   * With fewer than 7 bits left, at least 4 must remain for the short read. Otherwise one of the
   * first four bits must be set, which keeps the 7-bit value at 8 or more, so subtracting 8 cannot
   * go negative.
   */
  private boolean canReadMixed(int current) {
    if (current + 7 > this.bits.getSize()) {
      return current + 4 <= this.bits.getSize();
    }
    for (int i = current; i < current + 3; ++i) {
      if (!this.bits.get(i)) continue;
      return true;
    }
    return this.bits.get(current + 3);
  }

  /**
   * Reads until a character no longer fits, returning a finished state on an end marker. Then
   * three zero bits switch to mixed, and the 00100 pattern switches to lower, moving the cursor to
   * the end when fewer than six bits remain. If neither pattern matches, the mode stays as it is.
   */
  private ConnectedState decodeAlphanumeric() {
    while (this.canReadAlphanumeric(this.cursor.getPosition())) {
      DecodedChar chr = this.readAlphanumeric(this.cursor.getPosition());
      this.cursor.setPosition(chr.getNewPosition());
      if (chr.isEndMarker()) {
        DecodedSegment segment = new DecodedSegment(this.cursor.getPosition(), this.buffer.toString());
        return new ConnectedState(segment, true);
      }
      this.buffer.append(chr.getValue());
    }
    if (this.isEndBlock(this.cursor.getPosition())) {
      this.cursor.advance(3);
      this.cursor.setMixed();
    } else if (this.isMixedShift(this.cursor.getPosition())) {
      if (this.cursor.getPosition() + 5 < this.bits.getSize()) {
        this.cursor.advance(5);
      } else {
        this.cursor.setPosition(this.bits.getSize());
      }
      this.cursor.setLower();
    }
    return new ConnectedState();
  }

  /**
   * If a pass leaves the position unchanged without finishing, the returned state holds no segment
   * built here; decodeChunk checks for null.
   */
  private DecodedSegment decodeSegment() throws FormatException {
    boolean end;
    while (true) {
      ConnectedState state;
      int oldPosition = this.cursor.getPosition();
      if (this.cursor.isAlphanumeric()) {
        state = this.decodeAlphanumeric();
        end = state.isFinished();
      } else if (this.cursor.isLower()) {
        state = this.decodeLower();
        end = state.isFinished();
      } else {
        state = this.decodeMixed();
        end = state.isFinished();
      }
      // Stop when a mode made no progress
      if (oldPosition == this.cursor.getPosition() && !end) {
        return state.getSegment();
      }
      if (!end) continue;
      return state.getSegment();
    }
  }

  /**
   * Works like decodeAlphanumeric, except that here the 00100 pattern switches to alphanumeric.
   */
  private ConnectedState decodeLower() throws FormatException {
    while (this.canReadLower(this.cursor.getPosition())) {
      DecodedChar chr = this.readLowerChar(this.cursor.getPosition());
      this.cursor.setPosition(chr.getNewPosition());
      if (chr.isEndMarker()) {
        DecodedSegment segment = new DecodedSegment(this.cursor.getPosition(), this.buffer.toString());
        return new ConnectedState(segment, true);
      }
      this.buffer.append(chr.getValue());
    }
    if (this.isEndBlock(this.cursor.getPosition())) {
      this.cursor.advance(3);
      this.cursor.setMixed();
    } else if (this.isMixedShift(this.cursor.getPosition())) {
      if (this.cursor.getPosition() + 5 < this.bits.getSize()) {
        this.cursor.advance(5);
      } else {
        this.cursor.setPosition(this.bits.getSize());
      }
      this.cursor.setAlphanumeric();
    }
    return new ConnectedState();
  }

  /**
   * An end marker in the first slot finishes the segment and keeps the second value as a leftover
   * digit, unless that value is also an end marker. An end marker in the second slot finishes the
   * segment after the first value is appended. When no pair fits, four zero bits switch to
   * alphanumeric.
   */
  private ConnectedState decodeMixed() throws FormatException {
    while (this.canReadMixed(this.cursor.getPosition())) {
      MixedRead read = this.readMixedChar(this.cursor.getPosition());
      this.cursor.setPosition(read.getNewPosition());
      if (read.isFirstEndMarker()) {
        DecodedSegment segment = read.isSecondEndMarker() ? new DecodedSegment(this.cursor.getPosition(), this.buffer.toString()) : new DecodedSegment(this.cursor.getPosition(), this.buffer.toString(), read.getSecondDigit());
        return new ConnectedState(segment, true);
      }
      this.buffer.append(read.getFirstDigit());
      if (read.isSecondEndMarker()) {
        DecodedSegment segment = new DecodedSegment(this.cursor.getPosition(), this.buffer.toString());
        return new ConnectedState(segment, true);
      }
      this.buffer.append(read.getSecondDigit());
    }
    if (this.isPunctLatch(this.cursor.getPosition())) {
      this.cursor.setAlphanumeric();
      this.cursor.advance(4);
    }
    return new ConnectedState();
  }

  /**
   * Appends each chunk's translated text, skipping null translations, and carries a leftover digit
   * into the next chunk. It stops when a chunk ends where it began, so the last pass consumes no
   * bits.
   */
  String decode(StringBuilder result, int startPosition) throws FormatException, NotFoundException {
    String nonUnionParseResult = null;
    while (true) {
      DecodedSegment decodedSegment = this.decodeChunk(startPosition, nonUnionParseResult);
      String chunkData = TextTranslator.translate(decodedSegment.getText());
      if (chunkData != null) {
        result.append(chunkData);
      }
      nonUnionParseResult = decodedSegment.hasRemainingDigit() ? String.valueOf(decodedSegment.getRemainingDigit()) : null;
      if (startPosition == decodedSegment.getNewPosition()) break;
      startPosition = decodedSegment.getNewPosition();
    }
    return result.toString();
  }

  /**
   * The buffer is shared with the mode handlers, so it is cleared first. The result takes the
   * cursor's final position, and a leftover digit is kept only when the segment is non-null.
   */
  DecodedSegment decodeChunk(int startIndex, String nonUnionParseResult) throws FormatException {
    this.buffer.setLength(0);
    DecodedSegment decoded = null;
    if (nonUnionParseResult != null) {
      this.buffer.append(nonUnionParseResult);
    }
    this.cursor.setPosition(startIndex);
    DecodedSegment additionalDecodedSegment = this.decodeSegment();
    if (additionalDecodedSegment != null && additionalDecodedSegment.hasRemainingDigit()) {
      decoded = new DecodedSegment(this.cursor.getPosition(), this.buffer.toString(), additionalDecodedSegment.getRemainingDigit());
    } else {
      decoded = new DecodedSegment(this.cursor.getPosition(), this.buffer.toString());
    }
    return decoded;
  }

  int readBits(int current, int size) {
    return BitStreamDecoder.extractBits(this.bits, current, size);
  }
}
