package com.altavo;

/** What watches a trip for FareEngine; the meter holds a field of this type and sets none. */
public interface TripMonitor {
}
