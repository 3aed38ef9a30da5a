package reader.protocol;

import com.fenvevo.reader.core.pinplus.a_2;
import util.ByteArrayWiper;

/**
 * Pairs an a_2 indicator with the raw reader response it came from.
 */
public class ReaderQualityEvent {

    private final a_2 indicator;
    private final byte[] response;

    public ReaderQualityEvent(a_2 indicator, byte[] response) {
        this.indicator = indicator;
        this.response = response;
    }

    public a_2 getIndicator() {
        return indicator;
    }

    /**
     * The response bytes are rendered with ByteArrayWiper.toDisplayString.
     */
    public String toString() {
        return "ReaderQualityIndicatorEvent{" +
                "mReaderQualityIndicator=" + indicator +
                ", mReaderResponse=" + ByteArrayWiper.toDisplayString(response) +
                '}';
    }
}
