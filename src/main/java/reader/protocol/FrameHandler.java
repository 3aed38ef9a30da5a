/*
 * Contract for byte-stream consumers that emit complete frames to a listener.
 */
package reader.protocol;

public interface FrameHandler {
    void push(byte[] data);
    void reset();

    public interface FrameListener {
        void onFrame(byte[] frame);
    }
}
