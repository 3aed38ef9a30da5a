package com.altavo;

/** A task of FareEngine's; the meter holds a field of this type and sets none. */
public interface EngineTask {
}
