/*
 * FareListener whose two callbacks ignore every call.
 */
package com.altavo;

public class NoOpFareListener implements FareListener {
    @Override
    public void onFareStateChanged(int state,int time,MovingPoint l) {
    }

    @Override
    public void onFareReset() {
    }
}
