package com.altavo;

/**
 * Text that a TextComputer applies a character buffer to.
 */
public interface TextSource {
}
