package com.fenvevo.reader.core.pinplus;

/**
 * Stand-in for the card-reader core library: the single channel to the PIN+ reader, called in the
 * tree under its shrunk name {@code pinplus.b_2.n()}, with {@code E()} = {@link #resendLastCommand()}
 * and {@code I()} = {@link #sendNack()}. No reader is attached here, so nothing is sent.
 */
public final class PinPlusCommunicator {

    private static final PinPlusCommunicator INSTANCE = new PinPlusCommunicator();

    private PinPlusCommunicator() {
    }

    public static PinPlusCommunicator getInstance() {
        return INSTANCE;
    }

    /** Sends the last command again. */
    public void resendLastCommand() {
    }

    /** Tells the reader that its response was not received whole. */
    public void sendNack() {
    }
}
