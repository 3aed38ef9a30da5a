/*
 * Read-only card details; the expiry year and month are boxed Integers, so each is null until it
 * is filled in.
 */
package app.dto;

/** The masked number and the expiry of a card. */
public class CardInfoDto {

    private String maskedNumber;
    private Integer expiryYear;
    private Integer expiryMonth;

    public String getMaskedNumber() {
        return maskedNumber;
    }

    public Integer getExpiryYear() {
        return expiryYear;
    }

    public Integer getExpiryMonth() {
        return expiryMonth;
    }
}
