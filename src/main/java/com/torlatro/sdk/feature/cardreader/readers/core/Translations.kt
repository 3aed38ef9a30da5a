/*
 * Defines translation of strings by account or device locale and builds TranslationsImpl
 * instances, loading a dynamic key-to-resource map from an XML resource. The first create call
 * made while no map is cached launches a background job that parses the resource. Instances
 * created meanwhile wait in translationsList, and each gets the map through setDynamicString when
 * parsing ends. After that, keys holds the map and later instances receive it when constructed.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import kotlinx.coroutines.Dispatchers
import android.content.Context
import android.content.res.XmlResourceParser
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.TorlatroScope
import java.io.IOException
import java.util.Collections
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import org.xmlpull.v1.XmlPullParser

interface Translations {
    enum class LocaleSource { Account, Device }

    fun translate(source: LocaleSource, id: Int, vararg args: Any?): String
    fun translate(source: LocaleSource, key: String, vararg args: Any?): String

    companion object {

        /**
         * Null until the background load finishes; volatile so threads calling create see the map
         * once it is published.
         */
        @Volatile
        internal var keys : Map<String, Int>? = null
        /**
         * Instances made before the map exists, waiting for it; synchronized because create and
         * the loader job run on different threads.
         */
        internal val translationsList = Collections.synchronizedList(mutableListOf<Translations>())

        internal fun create(context: Context, userConfig: State<UserConfig?>, loop: EventsLoop, dispatcher: CoroutineDispatcher = Dispatchers.IO): Translations {
            return create(context, userConfig, keys, loop).apply {
                if (keys == null) {
                    translationsList.add(this)
                    // Only the first queued instance launches the load, so one parse serves every
                    // instance queued before it ends.
                    if (translationsList.size == 1)
                        TorlatroScope.scope("translationInit", dispatcher = dispatcher).launch {
                            // use closes the parser after load; on IOException load returns an
                            // empty map, which is still stored in keys, so later calls start no
                            // new load.
                            val map = context.resources.getXml(R.xml.dynamic_translations).use { load (it) }
                            keys = map
                            translationsList.filterIsInstance<TranslationsImpl>().forEach { it.setDynamicString(map) }
                            // Cleared after delivery so the list stops holding the served
                            // instances.
                            translationsList.clear()
                        }
                }
            }
        }

        internal fun create(context: Context, userConfig: State<UserConfig?>, dynamicStrings: Map<String, Int>?, loop: EventsLoop) : Translations {
            return TranslationsImpl(context, userConfig, dynamicStrings, loop)
        }

        /**
         * Public entry point; it uses EventsLoop.main and the default IO dispatcher.
         */
        fun create(context: Context, userConfig: State<UserConfig?>) = create(context, userConfig, EventsLoop.main)

        /**
         * Reads every item tag that has both key and value attributes and maps the key to a string
         * resource id; when keys repeat, toMap keeps the last one.
         */
        internal fun load (parser: XmlResourceParser) : Map<String, Int> {
            return try {
                // Each next() advances the parser and the sequence yields that same parser object,
                // so the filters read its current event before it moves on.
                generateSequence { if (parser.next() == XmlPullParser.END_DOCUMENT) null else parser }
                    .filter { it.eventType == XmlPullParser.START_TAG && it.name == "item" }
                    .mapNotNull {
                        val key = it.getAttributeValue(null, "key")
                        val stringId = it.getAttributeValue(null, "value")
                        // the value holds a string resource id written as "@<id>"
                        if (key != null && stringId != null && stringId.contains("@")) {
                            // When the value text is not a plain number, the compiled reference is
                            // used instead, and the item is dropped if that is 0.
                            try {
                                // drop(1) removes the first character, so "@123" gives 123.
                                key to stringId.drop(1).toInt()
                            } catch (e: NumberFormatException) {
                                // aapt v1 keeps the raw "@string/name" text beside the compiled reference: read the reference
                                it.getAttributeResourceValue(null, "value", 0).takeIf { id -> id != 0 }?.let { id -> key to id }
                            }
                        } else {
                            // Items missing key or value, or whose value has no @, are left out of
                            // the map.
                            null
                        }
                    }
                    .toMap()
            } catch (e: IOException) {
                Log.get("Translations").e("Error reading dynamic translations", e)
                emptyMap()
            }
        }
    }
}
