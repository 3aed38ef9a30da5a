/*
 * Wraps one AmountDto under the field amount, which can only be set.
 */
package app.dto;

/** The amount of a refund. */
public class AmountRequestDto {

    private AmountDto amount;

    public void setAmount(AmountDto amount) {
        this.amount = amount;
    }
}
