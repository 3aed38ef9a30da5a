/*
 * Exposes one Qrc events loop, created on first access and shared afterwards.
 */
package com.torlatro.sdk.feature.qrc

import com.torlatro.sdk.commons.thread.EventsLoop

private val qrcDelegate = lazy { EventsLoop.create("Qrc") }
val EventsLoop.Companion.Qrc get() = qrcDelegate.value
