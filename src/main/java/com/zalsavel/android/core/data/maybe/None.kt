/*
 * The single empty Maybe, usable as any Maybe type.
 */
package com.zalsavel.android.core.data.maybe

object None : Maybe<Nothing>()
