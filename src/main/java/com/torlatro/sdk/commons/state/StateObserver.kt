package com.torlatro.sdk.commons.state

interface StateObserver<T> {
    fun onNext(state: T)
}
