/*
 * Declares two int-returning operations over a char buffer, one given a width and exit state and
 * one given a TextSource.
 */
package com.altavo;

public interface TextComputer {

    int computeValue(char[] in, float width, int exitState);

    int applyTo(char[] in, TextSource source);
}
