/*
 * Plain implementation of PurchaseInfo whose constructor parameters are its properties. Defaults
 * apply only when it is constructed directly: restartOnTimeout off, instalments and
 * authorise-in-flow on, and accessibility NotRequested.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode

import java.util.UUID

internal class PurchaseInfoImpl(
    override val id: UUID,
    override val amount: Long,
    override val reference: TransactionReference,
    override val gratuity: GratuityInfo,
    override val restartOnTimeout: Boolean = false,
    override val isInstalmentsEnabled: Boolean = true,
    override val isAuthInFlowEnabled: Boolean = true,
    override val accessibilityMode: AccessibilityMode = AccessibilityMode.NotRequested,
    override val readerPaymentProperties: ReaderPaymentProperties,
    override val processingMode: ProcessingMode,
) : PurchaseInfo()
