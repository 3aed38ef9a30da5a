package com.fenvevo.reader.core;

/**
 * Stand-in for the card-reader core library (not in this repository, served by no registry): the
 * manager of the connected card reader that the Bluetooth transports are handed. The callers hand
 * it on and call none of its members.
 */
public interface CardReaderManager {
}
