/*
 * Holds the result of a payment authorization: protocol, transaction sequence count, result value
 * and response code, any of which may be null.
 */
package app.config;

import app.model.ProtocolVariant;

public class PaymentAuthentication {

    public PaymentAuthentication(ProtocolVariant paymentProtocol, Long transSeqCount, Long authResult, String
                                 authResponseCode) {
        this.paymentProtocol = paymentProtocol;
        this.transSeqCount = transSeqCount;
        this.authResult = authResult;
        this.authResponseCode = authResponseCode;
    }

    @Override
    public String toString() {
        // Appends only the non-null fields, under labels that differ from the field names; each
        // label after the protocol starts with a space, so with only authResult 5 set the output
        // ends in ( ppEp2AuthReslt=5).
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getCanonicalName()).append('(');
        if (paymentProtocol != null) builder.append("paymentProtocol").append('=') .append(paymentProtocol);
        if (transSeqCount != null)
            builder.append(" ppEp2TransSeqCntOrig").append('=').append('\'').append(transSeqCount).append('\'');
        if (authResult != null) builder.append(" ppEp2AuthReslt").append('=') .append(authResult);
        if (authResponseCode != null) builder.append(" ppEp2AuthRespC").append('=').append(authResponseCode);
        builder.append(')');
        return builder.toString();
    }

    private final ProtocolVariant paymentProtocol;
    private final Long transSeqCount;
    private final Long authResult;
    private final String authResponseCode;

}
