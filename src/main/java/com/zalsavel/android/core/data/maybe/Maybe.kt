package com.zalsavel.android.core.data.maybe

/**
 * An optional value: either [Just] a value or [None].
 */
sealed class Maybe<out T>
