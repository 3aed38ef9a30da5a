/*
 * Parcelized string-to-string map that implements BaseQrcReferences by delegating its Map members
 * to data.
 */
package com.torlatro.sdk.feature.qrc.model

import kotlinx.parcelize.Parcelize

@Parcelize
internal class QrcReferencesInternal(
    private val data: Map<String, String> = emptyMap(),
) : BaseQrcReferences, Map<String, String> by data
