package com.torlatro.sdk.feature.qrc.model

import android.os.Parcelable

/**
 * Key/value references of a payment, as the QRC service returns them.
 */
interface BaseQrcReferences : Map<String, String>, Parcelable

/**
 * The merchant's own references of a checkout, made with [QrcReferencesBuilder].
 */
abstract class QrcReferences internal constructor() : BaseQrcReferences

/**
 * The keys under which the SDK sends its own references, such as the payment's reference that a
 * payment is looked up by.
 */
internal val RESERVED_KEYS = setOf("sdkPaymentReference")
