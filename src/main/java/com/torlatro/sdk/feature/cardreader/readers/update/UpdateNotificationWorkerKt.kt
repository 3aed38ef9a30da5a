/*
 * Declares the worker's lazily created logger and the fixed id of its foreground notification.
 */
@file:JvmName("UpdateNotificationWorkerKt")

package com.torlatro.sdk.feature.cardreader.readers.update

import com.torlatro.sdk.commons.util.Log

internal val Log.Companion.NotificationWorker by lazy { Log.get(UpdateNotificationWorker::class.java.simpleName) }

internal const val NOTIFICATION_ID = -1231646415
