/*
 * Immutable group of counters tagged with a report type and a sequence counter; only the counter
 * list has a getter.
 */
package app.config;

import app.model.ReportType;

import java.util.Collections;
import java.util.List;

    public class CounterSet {

    private final ReportType counterType;
    
    private final int seqCounter;

    private final List counters;
    
    public CounterSet( ReportType counterType, int seqCounter, List counters ) {
    	
		super();
		
		this.counterType = counterType;
		this.seqCounter = seqCounter;
		// A read-only view over the caller's list, not a copy; a null list throws
		// NullPointerException.
		this.counters = Collections.unmodifiableList(counters);
    }
    
    public List getCounters() {
    	return counters;
    }
    
    public String toString() {
    	return getClass().getCanonicalName() + "(counterType=" + counterType + " seqCounter=" + seqCounter + " counters=" + counters + ")";
    }
}
