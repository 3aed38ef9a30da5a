package reader.protocol;

import com.fenvevo.reader.core.pinplus.ReaderQualityIndicator;

/**
 * Running totals of the ReaderQualityIndicator fields over every accumulated event.
 */
public class StatsAccumulator {

    private int sumA;
    private int sumB;
    private long sumC;
    private int sumD;
    private int sumE;
    private int sumF;
    private int sumG;
    private int sumH;

    public void accumulate(ReaderQualityIndicator stats) {
        sumA += stats.getCommandsSent();
        sumB += stats.getAcksReceived();
        // Only the response-time total is a long. The other totals are int and wrap on overflow.
        sumC += stats.getResponseTimeMillis();
        sumD += stats.getNacksReceived();
        sumE += stats.getNacksSent();
        sumF += stats.getResends();
        sumG += stats.getBrokenResponses();
        sumH += stats.getResponseTimeouts();
    }
}
