/*
 * Declares an empty abstract base type for chart views.
 */
package com.altavo;

public abstract class ChartView {
}
