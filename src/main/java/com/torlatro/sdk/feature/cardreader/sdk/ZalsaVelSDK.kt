package com.torlatro.sdk.feature.cardreader.sdk

import android.content.Context
import com.torlatro.sdk.core.auth.User
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundsManager

/**
 * Members repeat the deprecation so each use of them warns, not only places that name the
 * interface type.
 */
@Deprecated("Deprecated")
internal interface ZalsaVelSDK {

    /**
     * Whether the user is authenticated.
     */
    @Deprecated("Deprecated")
    val isLoggedIn: Boolean

    /**
     * Human readable version name of the SDK.
     */
    @Deprecated("Deprecated")
    val versionName: String

    @Deprecated("Deprecated")
    fun init(context: Context, clientId: String, redirectUrl: String)
    @Deprecated("Deprecated")
    val isInitialized: Boolean
    @Deprecated("Deprecated")
    val user: User
    @Deprecated("Deprecated")
    val refundsManager: RefundsManager
    @Deprecated("Deprecated")
    fun start()
    /**
     * Version of the SDK as an integer.
     */
    @Deprecated("Deprecated")
    val versionCode: Int

    @Deprecated("Deprecated")
    fun stop()
}
