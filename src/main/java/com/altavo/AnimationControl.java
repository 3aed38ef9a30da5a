/*
 * Lets an animation be given the TaskCallbacks listener it reports to.
 */
package com.altavo;

/**
 * An animation that reports to a TaskCallbacks listener.
 */
public interface AnimationControl {
    void setListener(TaskCallbacks listener);
}
