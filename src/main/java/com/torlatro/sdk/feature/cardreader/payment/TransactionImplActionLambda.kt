/*
 * Turns one Transaction.Action into a state-to-state function: it runs TransactionImpl.reduce on
 * the current state and logs the old state, new state and action at debug level.
 */
package com.torlatro.sdk.feature.cardreader.payment

private class TransactionImplActionLambda(private val impl: TransactionImpl, private val action: Transaction.Action) : (Transaction.State) -> Transaction.State {
    override fun invoke(state: Transaction.State): Transaction.State = impl.reduce(state, action).also {
        impl.logger.d("State: $state -> $it. Action: $action")
    }
}
