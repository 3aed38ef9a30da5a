/*
 * Pairs an AtomicBoolean flag with wrapped observers, so each value is delivered at most once.
 */
package com.fenvevo.base.common.util

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * LiveData that hands each new value to its observers once: a re-subscribing observer (e.g. after a
 * rotation) does not get it again.
 */
class SingleLiveEvent<T> : MutableLiveData<T>() {

    private val pending = AtomicBoolean(false)

    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner) { value ->
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(value)
            }
        }
    }

    @MainThread
    override fun setValue(value: T?) {
        // The flag is raised before super.setValue, which dispatches to active observers at once;
        // postValue also ends here on the main thread.
        pending.set(true)
        super.setValue(value)
    }
}
