/*
 * Accumulates pushed bytes and hands each completed frame, terminator included, to the listener,
 * keeping partial data between push calls.
 */
package reader.protocol;

import java.io.ByteArrayOutputStream;

/**
 * Splits incoming bytes into frames; a frame ends with two consecutive 0x0E bytes.
 */
public class FrameParser implements FrameHandler {

    private FrameListener listener;
    private ByteArrayOutputStream buffer;

    /**
     * Remembers that the previous byte was 0x0E, even across push calls, so a terminator split
     * between chunks is still found.
     */
    private boolean frameEndPending = false;

    public FrameParser(FrameListener listener) {
        this.listener = listener;
        this.buffer = new ByteArrayOutputStream();
    }

    public void push(byte[] rawData) {
        for (int i = 0; i < rawData.length; ++i) {
            buffer.write(rawData[i]);
            if (rawData[i] == 0x0E) {
                // Three 0x0E in a row close a frame after the second; the third sets the flag
                // again for the next frame.
                if (frameEndPending) {
                    frameEndPending = false;
                    byte[] frame = buffer.toByteArray();
                    buffer.reset();
                    listener.onFrame(frame);
                } else {
                    frameEndPending = true;
                }
            } else {
                frameEndPending = false;
            }
        }
    }

    public void reset() {
        if (buffer != null) {
            buffer.reset();
        }
    }
}
