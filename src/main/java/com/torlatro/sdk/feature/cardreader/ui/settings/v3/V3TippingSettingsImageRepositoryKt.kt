/*
 * Declares private file-level constants for the tipping image base location, extension, size
 * suffix and name prefix.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings.v3

private const val BASE_URL = "https://cdn.sdk.example/payments-sdk/"
private const val IMAGE_EXT = "png"
private const val IMAGE_SIZE = "@2x"
private const val FILE_NAME_PREFIX = "v3_tipping_settings"
