package com.fenvevo.reader.core.pinplus;

/**
 * Stand-in for the card-reader core library: the link-quality counts of one exchange with the
 * reader, called in the tree under its shrunk name {@code pinplus.a_2}: {@code a()} =
 * {@link #getCommandsSent()}, {@code b()} = {@link #getResponseTimeouts()}, {@code c()} =
 * {@link #getAcksReceived()}, {@code d()} = {@link #getResponseTimeMillis()}, {@code e()} =
 * {@link #getResends()}, {@code f()} = {@link #getNacksSent()}, {@code g()} =
 * {@link #getNacksReceived()}, {@code h()} = {@link #getBrokenResponses()}.
 */
public class ReaderQualityIndicator {

    private final int commandsSent;
    private final int responseTimeouts;
    private final int acksReceived;
    private final long responseTimeMillis;
    private final int resends;
    private final int nacksSent;
    private final int nacksReceived;
    private final int brokenResponses;

    public ReaderQualityIndicator(int commandsSent, int responseTimeouts, int acksReceived, long responseTimeMillis,
            int resends, int nacksSent, int nacksReceived, int brokenResponses) {
        this.commandsSent = commandsSent;
        this.responseTimeouts = responseTimeouts;
        this.acksReceived = acksReceived;
        this.responseTimeMillis = responseTimeMillis;
        this.resends = resends;
        this.nacksSent = nacksSent;
        this.nacksReceived = nacksReceived;
        this.brokenResponses = brokenResponses;
    }

    public int getCommandsSent() {
        return commandsSent;
    }

    public int getResponseTimeouts() {
        return responseTimeouts;
    }

    public int getAcksReceived() {
        return acksReceived;
    }

    public long getResponseTimeMillis() {
        return responseTimeMillis;
    }

    public int getResends() {
        return resends;
    }

    public int getNacksSent() {
        return nacksSent;
    }

    public int getNacksReceived() {
        return nacksReceived;
    }

    public int getBrokenResponses() {
        return brokenResponses;
    }
}
