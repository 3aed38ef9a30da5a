/*
 * Defines no meaning for the state number; each implementer decides how to react to it.
 */
package com.altavo;

/**
 * Told of the fare's state changes (the state, its time and the point it was reached at) and of a
 * fare's reset.
 */
public interface FareListener {
    void onFareStateChanged(int state, int time, MovingPoint l);

    void onFareReset();
}
