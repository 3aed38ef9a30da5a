/*
 * Declares one operation that turns a typed receipt into printable output for a terminal.
 */
package app.receipt;

import java.util.List;

import app.config.Terminal;
import app.config.TypedReceipt;

public interface ReceiptFormatter {

    public List format(Terminal terminal, TypedReceipt receipt);
}
