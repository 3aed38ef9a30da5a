package com.torlatro.sdk.feature.cardreader.payment

/**
 * A drawn signature: its strokes, each a list of (x, y, time) points.
 */
class Signature(val points: List<List<Triple<Int, Int, Long>>>)
