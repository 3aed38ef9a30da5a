package reader.protocol;

import com.fenvevo.reader.core.pinplus.ReaderQualityIndicator;

/**
 * Running totals of the ReaderQualityIndicator fields over every accumulated event.
 */
public class StatsAccumulator {

    private int sumCommandsSent;
    private int sumAcksReceived;
    private long sumResponseTimeMillis;
    private int sumNacksReceived;
    private int sumNacksSent;
    private int sumResends;
    private int sumBrokenResponses;
    private int sumResponseTimeouts;

    public void accumulate(ReaderQualityIndicator stats) {
        sumCommandsSent += stats.getCommandsSent();
        sumAcksReceived += stats.getAcksReceived();
        // Only the response-time total is a long. The other totals are int and wrap on overflow.
        sumResponseTimeMillis += stats.getResponseTimeMillis();
        sumNacksReceived += stats.getNacksReceived();
        sumNacksSent += stats.getNacksSent();
        sumResends += stats.getResends();
        sumBrokenResponses += stats.getBrokenResponses();
        sumResponseTimeouts += stats.getResponseTimeouts();
    }
}
