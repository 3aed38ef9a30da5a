/*
 * Builds the configuration for an app-auth login request, filling in the client id, redirect URI,
 * scope, extra query parameters and whether a trusted web activity is shown. Every value is read
 * from the injected collaborators at call time, so a change in the register-app flag, locale or
 * stored key id shows up in the next request.
 */
package com.fenvevo.merchant.reader.identitylib.ui.activities.ssologin

import com.fenvevo.identity.auth.api.AuthRequestConfig
import android.content.Context
import android.net.Uri
import com.fenvevo.base.common.config.ConfigProvider
import com.fenvevo.base.common.config.model.DeviceInformation
import com.fenvevo.base.common.network.UriWrapper
import com.fenvevo.base.common.util.LocaleUtils
import javax.inject.Inject

/**
 * The computed properties below have getters and no backing fields, so each call to
 * getAuthRequestConfig re-reads them.
 */
class AppAuthRequestConfigProvider @Inject constructor(
    private val context: Context,
    private val deviceInformation: DeviceInformation,
    private val configProvider: ConfigProvider,
    private val localeUtils: LocaleUtils,
    private val mfaPreferenceStorage: ReaderMfaPreferenceStorage,
    private val uriWrapper: UriWrapper,
) {

    /**
     * With both arguments left at their defaults, the request carries no login hint and shows the
     * trusted web activity.
     */
    fun getAuthRequestConfig(
        loginHint: String? = null,
        isMigration: Boolean = false,
    ) = AuthRequestConfig(
        clientId = clientId,
        redirectUri = redirectUri,
        scopes = listOf("profile:write"),
        params = getParams(loginHint),
        shouldShowTrustedWebActivity = shouldShowTrustedWebActivity(isMigration)
    )

    /**
     * Locale and device id are always present; the other keys are added only when their source has
     * a value.
     */
    private fun getParams(loginHint: String?): Map<String, String> {
        val params = mutableMapOf(
            "ui_locales" to localeUtils.currentLocale().toString(),
            "device_id" to deviceUUID
        )

        // A null hint leaves the key out rather than sending an empty value.
        loginHint?.let { params["login_hint"] = it }

        // The same register-app flag also selects the client id, so kiosk_mode is only ever sent
        // with the register client id.
        if (configProvider.isRegisterApp) {
            params["kiosk_mode"] = "true"
        }

        // The key id comes from the "auth" preferences and is omitted when nothing is stored.
        mfaPreferenceStorage.getSoftwareKeyId()?.let {
            params[HEADER_KEY_ID] = it
        }
        return params
    }

    private val clientId: String
        get() = if (configProvider.isRegisterApp) REGISTER_APP_CLIENT_ID else MERCHANT_APP_CLIENT_ID

    private val deviceUUID: String
        get() = deviceInformation.deviceId

    private val redirectUri: Uri
        get() = uriWrapper.parse(context.packageName + "://auth-callback")

    /**
     * False only for a migration outside the register app; for example isMigration=true with
     * isRegisterApp=false gives false.
     */
    private fun shouldShowTrustedWebActivity(isMigration: Boolean): Boolean =
        !isMigration || configProvider.isRegisterApp

    private companion object {
        const val MERCHANT_APP_CLIENT_ID = "android_merchant_app"
        const val REGISTER_APP_CLIENT_ID = "android_register_app"
        const val HEADER_KEY_ID = "key_id"
    }
}
