/*
 * Three data-free outcomes of an activation state query; a when over them can be exhaustive.
 */
package com.torlatro.sdk.feature.qrc.network

internal sealed class QrcActivationStateResult {
    internal object Activated : QrcActivationStateResult()
    internal object NotActivated : QrcActivationStateResult()
    internal object UnknownCode : QrcActivationStateResult()
}
