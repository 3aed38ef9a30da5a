/*
 * Holds one TrxDetail element's attributes: text fields, whole-number fields and two flags. The
 * constructor reads each attribute only if it exists and leaves absent ones null. toElement writes
 * back just the non-null fields, so presence survives a round trip, though some values are
 * normalized along the way.
 */
package app.talteza;

import app.xml.ReadyState;
import app.xml.XmlElement;

/**
 * TalteZa transaction detail element.
 */
public class TrxDetail extends ReadyState {

    // Attributes
    private String aid = null;
    /**
     * Null means the attribute was absent; otherwise true or false comes from comparing the text
     * with "1".
     */
    private Boolean dccFlag = null;
    private String transactionType = null;
    /**
     * Whole-number fields. Each is null when its attribute is absent and 0 when the attribute is
     * present but empty.
     */
    private Long count = null;
    private Long markup = null;
    private Long markupExponent = null;
    private Long amountSum = null;
    private Long amountSumOther = null;
    private Long amountSumTip = null;
    private Boolean ngvUsedFlag = null;


    /**
     * Instantiates a new trx detail.
     *
     * @param element the element
     */
    public TrxDetail(final XmlElement element) {

        if (!hasAttribute(element, "Aid")) {
            ;
        } else {
            aid = getAttribute(element, "Aid");
        }

        if (!hasAttribute(element, "DccFlag")) {
            ;
        } else {
            // Only "1" yields true. "0", "" or "true" all yield false, and toElement then writes
            // "0", so such a value changes on a round trip.
            dccFlag = getAttribute(element, "DccFlag").equals("1");
        }

        if (!hasAttribute(element, "TransactionType")) {
            ;
        } else {
            transactionType = getAttribute(element, "TransactionType");
        }

        if (!hasAttribute(element, "Count")) {
            ;
        } else {
            // Empty text gives 0 rather than an error: Count="" gives 0 and Count="3" gives 3. Any
            // other non-numeric text makes Long.parseLong throw NumberFormatException.
            count = !(getAttribute(element, "Count").isEmpty()) ? Long.parseLong(getAttribute(element, "Count")) : 0;
        }

        if (!hasAttribute(element, "Markup")) {
            ;
        } else {
            // Markup and MarkupExponent are parsed as two separate integers under the same
            // empty-to-0 rule; no combined value is computed here.
            markup = !(getAttribute(element, "Markup").isEmpty()) ? Long.parseLong(getAttribute(element, "Markup")) : 0;
        }

        if (!hasAttribute(element, "MarkupExponent")) {
            ;
        } else {
            markupExponent = !(getAttribute(element, "MarkupExponent").isEmpty()) ? Long.parseLong(getAttribute(element, "MarkupExponent")) : 0;
        }

        if (!hasAttribute(element, "AmountSum")) {
            ;
        } else {
            // The three sums follow the same rule, so a value outside the long range also throws
            // NumberFormatException.
            amountSum = !(getAttribute(element, "AmountSum").isEmpty()) ? Long.parseLong(getAttribute(element, "AmountSum")) : 0;
        }

        if (!hasAttribute(element, "AmountSumOther")) {
            ;
        } else {
            amountSumOther = !(getAttribute(element, "AmountSumOther").isEmpty()) ? Long.parseLong(getAttribute(element, "AmountSumOther")) : 0;
        }

        if (!hasAttribute(element, "AmountSumTip")) {
            ;
        } else {
            amountSumTip = !(getAttribute(element, "AmountSumTip").isEmpty()) ? Long.parseLong(getAttribute(element, "AmountSumTip")) : 0;
        }

        if (!hasAttribute(element, "NGVUsedFlag")) {
            ;
        } else {
            // Uses the same "1" test as DccFlag.
            ngvUsedFlag = getAttribute(element, "NGVUsedFlag").equals("1");
        }
    }

    /**
     * Gets the aid.
     *
     * @return the aid
     */
    // Properties
    public String getAid() {
        // Getters return null for absent attributes, so a caller that unboxes a Long or Boolean
        // must check for null first.
        return aid;
    }

    /**
     * Gets the amount sum.
     *
     * @return the amount sum
     */
    public Long getAmountSum() {
        return amountSum;
    }

    /**
     * Gets the amount sum other.
     *
     * @return the amount sum other
     */
    public Long getAmountSumOther() {
        return amountSumOther;
    }

    /**
     * Gets the amount sum tip.
     *
     * @return the amount sum tip
     */
    public Long getAmountSumTip() {
        return amountSumTip;
    }

    /**
     * Gets the count.
     *
     * @return the count
     */
    public Long getCount() {
        return count;
    }

    /**
     * Gets the dcc flag.
     *
     * @return the dcc flag
     */
    public Boolean getDccFlag() {
        return dccFlag;
    }

    /**
     * Gets the markup.
     *
     * @return the markup
     */
    public Long getMarkup() {
        return markup;
    }

    /**
     * Gets the markup exponent.
     *
     * @return the markup exponent
     */
    public Long getMarkupExponent() {
        return markupExponent;
    }

    /**
     * Gets the transaction type.
     *
     * @return the transaction type
     */
    public String getTransactionType() {
        return transactionType;
    }

    @Override
    public XmlElement toElement() {
        XmlElement transactionDetail = new XmlElement("talteza:TrxDetail");

        // Attributes are written in a fixed order, whatever order they were read in.
        if (aid != null) {
            setAttribute(transactionDetail, "Aid", aid);
        }

        if (dccFlag != null) {
            // Flags are written as "1" or "0", the form the constructor reads.
            setAttribute(transactionDetail, "DccFlag", (dccFlag) ? "1" : "0");
        }

        if (transactionType != null) {
            setAttribute(transactionDetail, "TransactionType", transactionType);
        }

        if (count != null) {
            // A count that was read from empty text is written back as "0".
            setAttribute(transactionDetail, "Count", count.toString());
        }

        if (markup != null) {
            setAttribute(transactionDetail, "Markup", markup.toString());
        }

        if (markupExponent != null) {
            setAttribute(transactionDetail, "MarkupExponent", markupExponent.toString());
        }

        if (amountSum != null) {
            setAttribute(transactionDetail, "AmountSum", amountSum.toString());
        }

        if (amountSumOther != null) {
            setAttribute(transactionDetail, "AmountSumOther", amountSumOther.toString());
        }

        if (amountSumTip != null) {
            setAttribute(transactionDetail, "AmountSumTip", amountSumTip.toString());
        }

        if (ngvUsedFlag != null) {
            // Uses the same 1/0 encoding as DccFlag.
            setAttribute(transactionDetail, "NGVUsedFlag", (ngvUsedFlag) ? "1" : "0");
        }

        return transactionDetail;
    }
}
