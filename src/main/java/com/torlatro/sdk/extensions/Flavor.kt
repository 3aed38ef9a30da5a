package com.torlatro.sdk.extensions

internal class Flavor(debug: Boolean, val isPublic: Boolean = false) {
  /**
   * Derived only from isPublic: true gives "External", false gives "Internal".
   */
  val name: String = if (isPublic) "External" else "Internal"
  val isDebug: Boolean = debug
}
