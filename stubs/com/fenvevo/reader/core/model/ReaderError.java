package com.fenvevo.reader.core.model;

/**
 * Stand-in for the card-reader core library: the error a reader request ended with, handed to
 * {@code reader.protocol.ReaderCallback.onError} (imported in the tree as {@code model.ReaderError}).
 * Nothing in the tree reads its members.
 */
public class ReaderError {
}
