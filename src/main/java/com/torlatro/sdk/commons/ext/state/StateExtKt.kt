/*
 * Lets any State be watched as Android LiveData by wrapping it.
 */
package com.torlatro.sdk.commons.ext.state

import androidx.lifecycle.LiveData
import com.torlatro.sdk.commons.state.State

fun <T> State<T>.toLiveData(): LiveData<T> = StateLiveData(this)
