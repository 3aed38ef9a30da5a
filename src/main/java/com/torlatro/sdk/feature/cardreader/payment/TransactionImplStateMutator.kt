/*
 * Exposes TransactionImpl.mutate as a two-state function by delegating to a bound callable
 * reference.
 */
package com.torlatro.sdk.feature.cardreader.payment

private class TransactionImplStateMutator(private val receiver: TransactionImpl) : (Transaction.State, Transaction.State) -> Unit by receiver::mutate
