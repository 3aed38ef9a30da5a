/*
 * Declares one callback method, onDone, taking no arguments and returning nothing.
 */
package com.altavo;

public interface Callback2 {
     void onDone();
}
