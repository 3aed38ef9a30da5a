/*
 * States the activation screen can show. Only NotActivated, Activating and Activated carry data:
 * an optional failure reason, a subtitle step and an enabled flag.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

import com.torlatro.sdk.feature.qrc.activation.QrcActivationFailureReason

internal sealed class QrcActivationViewState {

    object Initial : QrcActivationViewState()

    object Starting : QrcActivationViewState()

    class NotActivated(val error: QrcActivationFailureReason?): QrcActivationViewState()

    class Activating(val subtitleStep: Int = 0) : QrcActivationViewState()

    class Activated(val enabled: Boolean) : QrcActivationViewState()

    object Invalid : QrcActivationViewState()
}
