/*
 * Bridges observer callbacks into a StateFlow that starts at Initial and holds only the latest
 * state.
 */
package com.torlatro.sdk.feature.qrc.transaction

import com.torlatro.sdk.commons.state.StateObserver

import kotlinx.coroutines.flow.MutableStateFlow

internal class TransactionObserver : StateObserver<QrcTransactionInternal.State> {
    val events: MutableStateFlow<QrcTransactionInternal.State> = MutableStateFlow(QrcTransactionInternal.State.Initial)

    override fun onNext(state: QrcTransactionInternal.State) {
        // An equal repeated state is not emitted again.
        events.value = state
    }
}
