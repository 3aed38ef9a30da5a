/*
 * Dev-mode Translations that return string keys unchanged, resolve resource ids through the
 * Context, and ignore the format arguments in both cases.
 */
package com.torlatro.sdk.feature.cardreader.payment.devmode

import android.content.Context
import com.torlatro.sdk.feature.cardreader.readers.core.Translations

class DevModeTranslations(val context: Context) : Translations {
    override fun translate(source: Translations.LocaleSource, key: String, vararg args: Any?): String = key
    override fun translate(source: Translations.LocaleSource, id: Int, vararg args: Any?): String = context.getString(id)
}
