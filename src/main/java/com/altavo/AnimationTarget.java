/*
 * Receives an animation's progress as a fraction, then its end.
 */
package com.altavo;

/**
 * What an AnimationDriver moves: update gets the animated fraction 0..1, finish the end.
 */
public interface AnimationTarget {
    void update(float fraction);

    void finish();
}
