package com.torlatro.sdk.feature.tipping.core

/**
 * The kinds of key on the tipping keypad: a digit (RAW) or one of the function keys.
 */
enum class KeyPadType { RAW, BACK, DOUBLE_ZERO, DECIMAL, ADD }
