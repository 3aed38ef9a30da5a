/*
 * Process-wide pipes that carry attach notifications from the activity to listeners, plus a helper
 * that reads the platform device from a USB intent. JvmName fixes the Java class name for these
 * members.
 */
@file:JvmName("UsbDeviceAttachedActivityKt")

package com.torlatro.sdk.feature.cardreader.usb

import android.content.Intent
import android.hardware.usb.UsbManager

import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbDeviceWrapper
import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbDeviceWrapperImpl

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow

internal val deviceAttachmentChannel = Channel<UsbDeviceWrapper>(Channel.BUFFERED, BufferOverflow.DROP_OLDEST)

/**
 * When there are no subscribers, tryEmit drops the event. Ten extra slots absorb bursts for slow
 * subscribers.
 */
internal val deviceAttachmentEvents = MutableSharedFlow<DeviceAttachmentEvent>(extraBufferCapacity = 10)

internal fun Intent.toDeviceWrapper(): UsbDeviceWrapper? =
    getParcelableExtra<android.hardware.usb.UsbDevice>(
        UsbManager.EXTRA_DEVICE,
    )?.let { UsbDeviceWrapperImpl(it) }
