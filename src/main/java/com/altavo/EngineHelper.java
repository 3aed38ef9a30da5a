package com.altavo;

/** A helper of FareEngine's; the meter holds a field of this type and sets none. */
public interface EngineHelper {
}
