package com.altavo;

/** A controller of FareEngine's; the meter holds a field of this type and sets none. */
public interface EngineController {
}
