/*
 * Looks up string resources either in the device locale or in the locale from the current user
 * config, then fills their "%@" placeholders with arguments in order. An observer on the
 * user-config State rebuilds accountLocaleContext on each emission, and Account lookups read
 * whatever context it last set. The string-key overload maps a key to a resource id through
 * dynamicStrings and then uses the id overload. Account results also have the ellipsis character
 * replaced before substitution.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import android.content.Context
import android.content.res.Configuration

import androidx.annotation.StringRes

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.Translations.LocaleSource

internal class TranslationsImpl(
    context: Context,
    userConfig: State<UserConfig?>,
    defaultStrings: Map<String, Int>?,
    loop: EventsLoop
) : Translations {
    private val deviceLocaleContext = context.applicationContext

    private var accountLocaleContext = deviceLocaleContext

    private var dynamicStrings: Map<String, Int> = defaultStrings ?: emptyMap()

    private val userConfigObserver: StateObserver<UserConfig?> =
        object : StateObserver<UserConfig?> {
            override fun onNext(value: UserConfig?) {
                // A null config falls back to the device context, so Account lookups then give the
                // same text as Device ones.
                accountLocaleContext = if (value == null) {
                    deviceLocaleContext
                } else {
                    // Copying the device configuration and changing only the locale leaves every
                    // other resource setting as the device has it.
                    val configuration =
                        Configuration(deviceLocaleContext.resources.configuration).apply {
                            setLocale(value.userInfo.terminalLocale)
                        }
                    deviceLocaleContext.createConfigurationContext(configuration)
                }
            }
        }

    init {
        // The observer runs on the given loop, so until the first emission Account lookups use the
        // device context.
        userConfig.addObserver(userConfigObserver, loop)
    }

    override fun translate(
        source: LocaleSource,
        @StringRes id: Int,
        vararg args: Any?
    ): String {
        val context: Context = when (source) {
            LocaleSource.Device -> deviceLocaleContext
            LocaleSource.Account -> accountLocaleContext
        }
        val translation = context.getString(id).let {
            if (source == LocaleSource.Account) prepareForReader(it)
            else it
        }

        return if (args.isEmpty()) {
            translation
        } else {
            // The limit caps the pieces at one more than the arguments. For example, "Pay %@ of
            // %@" with ("5", "10") splits into ["Pay ", " of ", ""] and gives "Pay 5 of 10". Any
            // extra "%@" stays literally in the last piece, and any extra arguments are unused.
            translation.split("%@", limit = args.size + 1)
                .run {
                    val output = StringBuilder()
                    val argsIterator = args.iterator()

                    dropLast(1).forEach {
                        output.append(it)
                        if (argsIterator.hasNext()) {
                            output.append(argsIterator.next().toString())
                        }
                    }
                    output.append(last())
                }
                .toString()
        }
    }

    /**
     * This replaces the whole map rather than merging into it, so keys missing from the new map
     * stop resolving.
     */
    fun setDynamicString(strings: Map<String, Int>) {
        dynamicStrings = strings
    }

    override fun translate(source: LocaleSource, key: String, vararg args: Any?): String {
        return dynamicStrings[key]
            ?.let { translate(source, it, *args) }
            ?: key.also { Log.get("Translations").e("Unknown translation key $it") }
    }

    // Replaces the ellipsis character with three dots
    fun prepareForReader(value: String): String = value.replace("…", "...")
}
