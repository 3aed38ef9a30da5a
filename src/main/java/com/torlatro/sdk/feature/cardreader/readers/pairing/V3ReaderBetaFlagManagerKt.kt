/*
 * Gives the beta feature name that unlocks the DatecsV3 reader model.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import androidx.annotation.VisibleForTesting

@VisibleForTesting
internal const val BETA_FLAG_V3_READER = "android-v3reader-GA-3"
