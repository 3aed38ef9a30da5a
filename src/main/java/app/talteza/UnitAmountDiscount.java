package app.talteza;

import app.xml.ReadyState;
import app.xml.XmlElement;

/**
 * Unit amount discount: a value with optional currency and exponent.
 */
public class UnitAmountDiscount extends ReadyState {

    /**
     * The value starts at 0, not null, because toElement writes it unconditionally. It must be
     * non-null whenever toElement runs.
     */
    private Long value = 0L;
    // Attributes
    private String currency = null;
    private Long exponent = null;


    /**
     * Instantiates a new unit amount discount.
     */
    public UnitAmountDiscount() {

    }

    /**
     * Instantiates a new unit amount discount.
     *
     * @param element the element
     */
    public UnitAmountDiscount(final XmlElement element) {

        // Empty text gives 0. Text that is not a whole number makes Long.parseLong throw
        // NumberFormatException.
        value = !(element.getText().isEmpty()) ? Long.parseLong(element.getText()) : 0;

        if (!hasAttribute(element, "Currency")) {
            ;
        } else {
            currency = getAttribute(element, "Currency");
        }

        if (!hasAttribute(element, "Exponent")) {
            ;
        } else {
            // An empty Exponent attribute becomes 0, not null, and is written back as "0".
            exponent = !(getAttribute(element, "Exponent").isEmpty()) ? Long.parseLong(getAttribute(element, "Exponent")) : 0;
        }
    }

    @Override
    public XmlElement toElement() {
        XmlElement unitAmountDiscount = new XmlElement("talteza:UnitAmountDiscount");

        // The text is always written, so a discount built with the no-argument constructor
        // serializes as bare "0".
        unitAmountDiscount.setText(value.toString());

        if (currency != null) {
            setAttribute(unitAmountDiscount, "Currency", currency);
        }

        if (exponent != null) {
            setAttribute(unitAmountDiscount, "Exponent", exponent.toString());
        }

        return unitAmountDiscount;
    }

    /**
     * Gets the currency.
     *
     * @return the currency
     */
    // Properties
    public String getCurrency() {
        return currency;
    }

    /**
     * Gets the exponent.
     *
     * @return the exponent
     */
    public Long getExponent() {
        return exponent;
    }

    /**
     * Gets the value.
     *
     * @return the value
     */
    public Long getValue() {
        return value;
    }

    /**
     * Sets the currency.
     *
     * @param currency the new currency
     */
    // Mutators
    public void setCurrency(final String currency) {
        this.currency = currency;
    }

    /**
     * Sets the exponent.
     *
     * @param exponent the new exponent
     */
    public void setExponent(final Long exponent) {
        this.exponent = exponent;
    }

    /**
     * Sets the value.
     *
     * @param value the new value
     */
    public void setValue(final Long value) {
        this.value = value;
    }
}
