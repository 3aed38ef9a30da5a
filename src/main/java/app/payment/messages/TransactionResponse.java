/*
 * Subclasses pass their response to this constructor, which reads the Transaction and PaymentMeans
 * entries with require, so every answer type built on it carries both under the same getters.
 */
package app.payment.messages;

import app.dto.CardDto;

import json.Response;

/**
 * The answer that reports a transaction and the means it was paid with; a response without both
 * is invalid.
 */
public abstract class TransactionResponse {

    private final Transaction transaction;
    private final CardDto paymentMeans;

    protected TransactionResponse(Response response) {
        transaction = response.require("Transaction", Transaction.class);
        paymentMeans = response.require("PaymentMeans", CardDto.class);
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public CardDto getPaymentMeans() {
        return paymentMeans;
    }
}
