/*
 * Immutable result of printing that holds the receipt data, a CounterSet and a list of partial
 * exceptions. Getters expose the receipt and the counters, while the exception list appears only
 * in toString.
 */
package app.config;

import java.util.Collections;
import java.util.List;

/**
 * A result
 */
public class PrintResult
{
    private final Receipt printData;
    private final CounterSet counters;
    private final List partialExceptions;

    public PrintResult(Receipt printData, CounterSet counters, List partialExceptions)
    {
        this.printData = printData;
        this.counters = counters;
        // Unlike the other holders in this package, a null list is accepted and kept as null,
        // printing as partialExceptions=null; a non-null list becomes a read-only view.
        this.partialExceptions = partialExceptions != null ? Collections.unmodifiableList(partialExceptions) : null;
    }

   /**
     * Counters
     */
    public CounterSet getCounters() {
        return counters;
    }

    /**
     * print data
     */
    public Receipt getPrintData() {
        return printData;
    }

    @Override
    public String toString()
    {
        return getClass().getCanonicalName()+"("+
        "printData="+printData+" "+
            "counters="+counters+" "+
            "partialExceptions="+partialExceptions+")";
    }
}
