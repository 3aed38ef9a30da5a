/*
 * The Maybe case that carries a value, compared by it.
 */
package com.zalsavel.android.core.data.maybe

data class Just<out T>(val value: T) : Maybe<T>()
