/*
 * Holds an amount as two plain strings with getters and setters; nothing here checks that the
 * value is numeric or that the currency code is known.
 */
package app.dto;

/** An amount in minor units of its currency, e.g. value "1250" and currency "CHF" for 12.50. */
public class AmountDto {

    private String value;
    private String currency;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
