package app.config;

import app.receipt.ReceiptFormatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Helper class for reformatting print data.
 *
 */
public abstract class PrintDataFilter {

	/**
	 * Reformat the given print data with the receipt formatter of the specified
	 * terminal. The original receipt instance remains unchanged.
	 *
	 * @param terminal Terminal instance
	 * @param r        Original receipt instance
	 * @return Reformatted receipt instance, or the original one if there is nothing
	 *         to reformat or no formatter is available.
	 */
	public static Receipt filter(Terminal terminal, Receipt r) {

		if (r == null)
			return null;
		Receipt result = r;
		// An empty item list returns the input unchanged, as does a missing formatter.
		List receipts = result.getReceiptItems();
		if (receipts.isEmpty())
			return result;

		ReceiptFormatter fmt = terminal.getEnvironment();
		if (fmt == null)
			return result;

		List newItems = new ArrayList();
		for (Iterator iter = receipts.iterator(); iter.hasNext();) {
			TypedReceipt item = (TypedReceipt) iter.next();
			// One item may expand into several formatted entries, and addAll keeps them in order.
			List newItem = fmt.format(terminal, item);
			newItems.addAll(newItem);
		}
		// The new Receipt holds only the formatted items. Its second list is always empty,
		// whatever the input carried.
		result = new Receipt(newItems, new ArrayList());
		return result;
	}

}
