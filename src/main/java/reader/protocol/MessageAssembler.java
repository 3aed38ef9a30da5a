/*
 * Collects pushed bytes and cuts complete messages off the front of the buffer, passing each to
 * the listener and keeping any remainder for later pushes. Message size is the header length plus
 * 3 plus the payload length read by the Amount helpers, plus 4 when a trailer is present.
 */
package reader.protocol;

import app.ble.Amount;
import com.fenvevo.reader.core.pinplus.model.CardReaderParseErrorException;
import util.ByteArrayWiper;

import java.util.Arrays;

public class MessageAssembler implements FrameHandler {

    public byte[] buffer;
    public FrameListener listener;

    public MessageAssembler(FrameListener listener) {
        this.listener = listener;
        reset();
    }

    private void drainMessages() {
        int oldLength = buffer.length;
        byte[] oldBuffer = buffer;
        ByteArrayWiper.toDisplayString(oldBuffer);
        int payloadLength = 0;
        if (buffer.length == 0) {
            return;
        }
        try {
            payloadLength = Amount.readLength(buffer);
        } catch (CardReaderParseErrorException e) {
            e.getMessage();
        }
        // If the length cannot be parsed, payloadLength stays 0 and the bytes wait for more data.
        if (payloadLength > 0) {
            int messageSize = Amount.readHeaderLength(buffer) + 3 + payloadLength;
            if (Amount.hasTrailer(buffer, true)) {
                messageSize += 4;
            }
            String.format("Message length parsed, expecting %s bytes", messageSize);
            // For example header 2, payload 10, trailer present gives 2+3+10+4 = 19; with 25 bytes
            // buffered the first 19 go out, 6 remain and the recursion looks for another message.
            if (messageSize > 0 && buffer.length >= messageSize) {
                byte[] rawMsg = Arrays.copyOf(buffer, messageSize);
                buffer = Arrays.copyOfRange(buffer, messageSize, buffer.length);
                String.format("Message complete, sending: %s Remaining bytes: %s", ByteArrayWiper.toDisplayString(rawMsg), ByteArrayWiper.toDisplayString(buffer));
                listener.onFrame(rawMsg);
                drainMessages();
            }
        }
    }

    @Override
    public synchronized void push(byte[] rawData) {
        buffer = Amount.concat(buffer, rawData);
        drainMessages();
    }

    @Override
    public void reset() {
        // drainMessages returns at once on this empty array.
        buffer = new byte[0];
    }
}
