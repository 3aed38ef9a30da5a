package com.torlatro.sdk.extensions

/**
 * Returns a new list and leaves the receiver unchanged. For example, [1, 2, 3] gives [3, 2, 1],
 * and empty input gives an empty list.
 */
internal fun <T> Iterable<T>.zReversed(): List<T> {
  val result = mutableListOf<T>()
  for (element in this) {
    result.add(0, element)
  }

  return result
}
