package com.altavo;

/** A fare service of FareEngine's; the meter holds a field of this type and sets none. */
public interface FareService {
}
