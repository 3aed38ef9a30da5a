/*
 * Describes one print request: who receives it, the print mode, the width and a set of flags.
 */
package app.config;

import app.model.PrintMode;
import app.model.ReceiptRecipient;
import java.util.EnumSet;

public class PrintJob {

    @Override
    public String toString() {
        // Lists all four fields as name=value.
        return getClass().getCanonicalName() + "("
            + "recipient" + "=" + recipient + " "
            + "printFormat" + "=" + printFormat + " "
            + "printWidth" + "=" + printWidth + " "
            + "printFlags" + "=" + printFlags + ")";
    }

    public PrintJob(ReceiptRecipient recipient, PrintMode printFormat, int printWidth, EnumSet printFlags) {
        this.recipient = recipient;
        this.printFormat = printFormat;
        this.printWidth = printWidth;
        // copyOf keeps later changes to the caller's set out of this job; a null set throws
        // NullPointerException.
        this.printFlags = EnumSet.copyOf(printFlags);
    }

    /**
     * Returns the held set itself, so changes made through it alter this job.
     */
    public EnumSet getPrintFlags() {
        return printFlags;
    }

    public PrintMode getPrintFormat() {
        return printFormat;
    }

    public int getPrintWidth() {
        return printWidth;
    }

    public ReceiptRecipient getRecipient() {
        return recipient;
    }

    private final ReceiptRecipient recipient;
    private final PrintMode printFormat;
    private final int printWidth;
    private final EnumSet printFlags;
}
