/*
 * String helpers for SHA-256 hex digests, URL scheme checks, lenient JSON parsing with Gson or
 * Moshi, and space normalization.
 */
package com.fenvevo.base.common.extensions

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.IOException
import java.security.MessageDigest
import logging.Logger

fun String.getSHA256Digest() = toByteArray().run {
    val messageDigest = MessageDigest.getInstance("SHA-256").digest(this)
    var digest = ""
    messageDigest.indices.forEach {
        // Each digest byte becomes two lowercase hex digits, so 0x0f gives "0f" and -1 gives "ff",
        // producing 64 characters in all.
        digest += String.format("%02x", messageDigest[it])
    }
    digest
}

fun String.isHttpUrl() = contains("^http[s]*://".toRegex())

fun String.isMailtoUrl() = startsWith("mailto:")

fun String.isSmsUrl() = startsWith("sms:")

inline fun <reified T> String?.parseJsonFromGson(gson: Gson): T? = try {
    // The anonymous TypeToken captures T with its generic arguments, such as List<Foo>.
    gson.fromJson(this, object : TypeToken<T>() {}.type)
} catch (throwable: JsonSyntaxException) {
    // Only syntax errors are logged and turned into null.
    Logger.log(throwable.message)
    null
}

inline fun <reified T : Any> String.parseJsonFromMoshi(moshi: Moshi): T? = try {
    moshi.newBuilder().build()
        .adapter(T::class.java)
        .fromJson(this) as T?
} catch (throwable: IOException) {
    Logger.log(throwable.message)
    null
}

inline fun <reified T : Any> String?.parseJsonListFromMoshi(moshi: Moshi): List<T>? = try {
    // Builds the List<T> type that Moshi needs to parse a JSON array of T.
    val type = Types.newParameterizedType(List::class.java, T::class.java)
    moshi.newBuilder().build()
        .adapter<List<T>>(type)
        .fromJson(this)
} catch (throwable: IOException) {
    // Failures return null without logging.
    null
}

fun String.replaceNonBreakingSpaceForSpaceString(): String =
    this.replace("\u00A0", " ")
