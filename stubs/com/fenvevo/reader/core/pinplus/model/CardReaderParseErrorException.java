package com.fenvevo.reader.core.pinplus.model;

/**
 * Stand-in for the card-reader core library: a reader message could not be parsed.
 */
public class CardReaderParseErrorException extends Exception {

    public CardReaderParseErrorException(String message) {
        super(message);
    }
}
