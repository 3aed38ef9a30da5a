/*
 * Callback pair that an animated task's owner implements to hear of completion and reset.
 */
package com.altavo;

/**
 * Told when an animated task finishes and when it is reset.
 */
public interface TaskCallbacks {
    void onFinished();

    void onReset();
}
