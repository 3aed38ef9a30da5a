package com.fenvevo.reader.core.pinplus;

/**
 * Stand-in for the card-reader core library: the exchange with the reader has to be given up.
 */
public class CommunicationFailedException extends Exception {

    public CommunicationFailedException(String message) {
        super(message);
    }
}
