/*
 * A single-method callback that receives each new value of an observed state.
 */
package com.torlatro.sdk.commons.state

fun interface StateObserver<T> {
    fun onNext(state: T)
}
