package com.torlatro.sdk.extensions

// Masks the string, keeping only its first and last two characters.
val String.safe: String
  get() = if (isBlank()) "null" else take(2) + ".." + takeLast(2)
