/*
 * Gives locale facts from two sources: the app's resource configuration for currentLocale and the
 * JVM default for the companion functions.
 */
package com.fenvevo.base.common.util

import android.content.Context
import androidx.core.os.ConfigurationCompat
import java.util.Locale
import javax.inject.Inject

class LocaleUtils @Inject constructor(
    private val context: Context,
) {
    /** The app's first configured locale, else the default one. */
    fun currentLocale(): Locale =
        ConfigurationCompat.getLocales(context.resources.configuration)[0] ?: Locale.getDefault()

    companion object {
        // A default locale of en_GB gives "GB" here and "en" below; a locale without a country
        // gives an empty string.
        fun getLocaleCountryCode(): String = Locale.getDefault().country

        fun getLocaleLanguageCode(): String = Locale.getDefault().language
    }
}
