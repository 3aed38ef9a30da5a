package com.altavo;

/** A data source of FareEngine's; the meter holds a field of this type and sets none. */
public interface DataSource {
}
