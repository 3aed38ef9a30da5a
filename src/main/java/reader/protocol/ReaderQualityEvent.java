/*
 * Only the indicator has an accessor; the response bytes are used only by toString, rendered
 * through ByteArrayWiper.toDisplayString.
 */
package reader.protocol;

import com.fenvevo.reader.core.pinplus.ReaderQualityIndicator;
import util.ByteArrayWiper;

/**
 * Pairs a ReaderQualityIndicator with the raw reader response it came from.
 */
public class ReaderQualityEvent {

    private final ReaderQualityIndicator indicator;
    private final byte[] response;

    public ReaderQualityEvent(ReaderQualityIndicator indicator, byte[] response) {
        this.indicator = indicator;
        // The array is kept as passed, so later changes by the caller show in toString.
        this.response = response;
    }

    public ReaderQualityIndicator getIndicator() {
        return indicator;
    }

    public String toString() {
        return "ReaderQualityIndicatorEvent{" +
                "mReaderQualityIndicator=" + indicator +
                ", mReaderResponse=" + ByteArrayWiper.toDisplayString(response) +
                '}';
    }
}
