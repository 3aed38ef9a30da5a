package app.talteza;

import app.xml.ElementBase;
import app.xml.XmlElement;

/**
 * ElementBase for internal class "FinalAmount" of the
 * namespace "talteza".
 *
 */
public class FinalAmount
        extends ElementBase {
    /**
     * amount is never null after construction, holding either 0 or the parsed text. That is why
     * toElement calls toString on it without a check.
     */
    private Long amount = 0L;
    private String currency = null;
    private Long exponent = null;
    private Integer adjustmentResult = null;

    /**
     * Returns the "AdjustmentResult" value of this element.
     *
     * @return the adjustmentResult
     */
    public Integer getAdjustmentResult() {
        return this.adjustmentResult;
    }

    /**
     * Returns the "Currency" value of this element.
     *
     * @return the currency
     */
    public String getCurrency() {
        return this.currency;
    }

    /**
     * Returns the "Exponent" value of this element.
     *
     * @return the exponent
     */
    public Long getExponent() {
        return this.exponent;
    }

    /**
     * Returns the value of this element.
     *
     * @return the amount
     */
    public Long getAmount() {
        return this.amount;
    }

    /**
     * @param element The element to unmarshal from
     */
    public FinalAmount(XmlElement element) {
        this.amount = 0L;
        // Empty text gives 0. Non-numeric text throws NumberFormatException from the constructor.
        if (!element.getText().isEmpty()) {
            this.amount = Long.parseLong(element.getText());
        }
        if (hasAttribute(element, "Currency")) {
            this.currency = getAttribute(element, "Currency");
        }
        if (hasAttribute(element, "Exponent")) {
            // A present but empty Exponent becomes 0, while an absent one stays null and is not
            // written.
            this.exponent = 0L;
            if (!(getAttribute(element, "Exponent").isEmpty())) {
                this.exponent = Long.parseLong(getAttribute(element, "Exponent"));
            }
        }
        if (hasAttribute(element, "AdjustmentResult")) {
            // AdjustmentResult is parsed as an int, so text outside the int range throws
            // NumberFormatException, as does non-numeric text.
            this.adjustmentResult = 0;
            if (!getAttribute(element, "AdjustmentResult").isEmpty()) {
                this.adjustmentResult = Integer.parseInt(
                        getAttribute(element, "AdjustmentResult"));
            }
        }
    }

    /**
     * Marshalls final transaction
     *
     * @return Structured xml order
     */
    @Override
    public XmlElement toElement() {
        XmlElement result = new XmlElement("talteza:FinalAmount");
        // The amount text is always written, as "0" when the source text was empty.
        result.setText(this.amount.toString());

        if (this.currency != null) {
            setAttribute(result, "Currency", this.currency);
        }
        if (this.exponent != null) {
            setAttribute(result, "Exponent", this.exponent.toString());
        }
        if (this.adjustmentResult != null) {
            setAttribute(result, "AdjustmentResult",
                    this.adjustmentResult.toString());
        }

        return result;
    }
}
