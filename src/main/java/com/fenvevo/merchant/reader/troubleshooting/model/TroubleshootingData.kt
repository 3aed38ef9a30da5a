/*
 * Bundles the current troubleshooting step, its caller and the optional reader into one
 * Serializable value.
 */
package com.fenvevo.merchant.reader.troubleshooting.model

import java.io.Serializable

public data class TroubleshootingData(
    public val step: TroubleshootingStep,
    public val caller: TroubleshootingCaller,
    public val troubleshootedReader: TroubleshootedReader?,
) : Serializable
