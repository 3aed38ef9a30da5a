/*
 * Returns false for Completed, Failed and CompletingFailedTransaction and true for every other
 * Transaction.State, including any added later.
 */
package com.torlatro.sdk.feature.cardreader.payment

private object TransactionImplIsInRightState : (Transaction.State) -> Boolean {
    override fun invoke(state: Transaction.State): Boolean = when (state) {
        is Transaction.State.Completed,
        is Transaction.State.Failed,
        is Transaction.State.CompletingFailedTransaction -> false

        else -> true
    }
}
