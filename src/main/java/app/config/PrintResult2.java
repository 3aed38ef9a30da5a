/*
 * Immutable pairing of print data with a counter set; only the print data has a getter, while the
 * counters appear only in toString.
 */
package app.config;

public class PrintResult2  {
	
	private final Receipt printData;
	
	private final CounterSet counters;

	public PrintResult2(Receipt printData, CounterSet counters) {
		super();
		this.printData = printData;
		this.counters = counters;
	}

	public Receipt getPrintData() {
		return printData;
	}
	
	public String toString() {
		return getClass().getCanonicalName() + "(printData=" + printData + " counters=" + counters + ")";
	}
	
}
