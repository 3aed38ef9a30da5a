/*
 * Needs only the refund amount and the source transaction, with no terminal id; the source
 * reference is null until set and can be read back afterwards.
 */
package app.payment.messages;

import app.dto.AmountRequestDto;
import app.dto.SourceRefDto;

import json.Request;

/** Pays an amount back to the card of an earlier transaction. */
public class RefundRequest extends Request {

    private AmountRequestDto refund;
    private SourceRefDto sourceReference;

    public void setAmount(AmountRequestDto refund) {
        this.refund = refund;
    }

    public void setSourceReference(SourceRefDto sourceReference) {
        this.sourceReference = sourceReference;
    }

    public SourceRefDto getSourceReference() {
        return sourceReference;
    }
}
