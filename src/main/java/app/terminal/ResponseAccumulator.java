/*
 * Merges several partial print results into one. Each addResult appends the receipt's receipts and
 * items and the counters, skipping whichever of receipt or counter set is null. Each addError
 * stores the exception, and both calls raise count. build wraps the gathered lists, with the given
 * report type and delay, into a single PrintResult.
 */
package app.terminal;

import com.six.timapi.TimException;

import java.util.ArrayList;
import java.util.List;

import app.config.CounterSet;
import app.config.PrintResult;
import app.config.Receipt;
import app.model.ReportType;

public class ResponseAccumulator {

    private int count = 0;

    private final List entries = new ArrayList();
    private final List labels = new ArrayList();
    private final List options = new ArrayList();
    private final List errors = new ArrayList();

    public void addError(TimException err) {
        errors.add(err);
        count++;
    }

    public void addResult(PrintResult result) {
        Receipt receipt = result.getPrintData();
        if (receipt != null) {
            entries.addAll(receipt.getReceipts());
            labels.addAll(receipt.getReceiptItems());
        }
        CounterSet counters = result.getCounters();
        if (counters != null) {
            options.addAll(counters.getCounters());
        }
        count++;
    }

    public PrintResult build(ReportType type, int delay) {
        return new PrintResult(new Receipt(entries, labels), new CounterSet(type, delay, options), errors);
    }

    public int getCount() {
        return count;
    }

}
