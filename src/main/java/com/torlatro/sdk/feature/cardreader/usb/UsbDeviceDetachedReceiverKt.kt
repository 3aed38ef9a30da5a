/*
 * Process-wide buffered channel for detached-device wrappers. When it is full it drops the oldest
 * entry, so trySend never fails for lack of capacity.
 */
@file:JvmName("UsbDeviceDetachedReceiverKt")

package com.torlatro.sdk.feature.cardreader.usb

import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbDeviceWrapper

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

internal val deviceDetachmentChannel = Channel<UsbDeviceWrapper>(Channel.BUFFERED, BufferOverflow.DROP_OLDEST)
