package com.torlatro.sdk.core.requirements

import com.torlatro.sdk.TorlatroSDKImpl
import com.torlatro.sdk.core.auth.AuthenticatorTrigger

/**
 * The login of the initialized SDK: the SDK's own OAuth flow, or the host app's tokens.
 */
internal fun createAuthenticationTrigger(): AuthenticatorTrigger =
    TorlatroSDKImpl.authenticatorTrigger ?: error("TorlatroSDK is not initialized")
