/*
 * A single-value enum; CIRCLE is the only shape a chart can pick.
 */
package com.altavo;

/**
 * The shape a chart draws its points with.
 */
public enum Shape {
    CIRCLE
}
