/*
 * Bridges a State to LiveData: the wrapper subscribes to the state only while it has active
 * observers, and republishes each value pushed to it as its own value.
 */
package com.torlatro.sdk.commons.ext.state

import androidx.lifecycle.MutableLiveData
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver

class StateLiveData<T>(val state: State<T>) : MutableLiveData<T>(), StateObserver<T> {

    override fun onActive() {
        super.onActive()
        state.addObserver(this)
    }

    override fun onInactive() {
        super.onInactive()
        state.removeObserver(this)
    }

    override fun onNext(state: T) {
        value = state
    }
}
