/*
 * Wraps one AmountDto under the field amount, which can only be set; it is the authorization
 * counterpart of AmountRequestDto.
 */
package app.dto;

/** The amount of an authorization. */
public class PaymentAmountDto {

    private AmountDto amount;

    public void setAmount(AmountDto amount) {
        this.amount = amount;
    }
}
