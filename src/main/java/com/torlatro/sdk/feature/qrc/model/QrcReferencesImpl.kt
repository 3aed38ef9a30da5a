/*
 * Read-only references object that passes every Map operation to the wrapped map, which is empty
 * by default.
 */
package com.torlatro.sdk.feature.qrc.model

import kotlinx.parcelize.Parcelize

@Parcelize
internal class QrcReferencesImpl(private val data: Map<String, String> = mapOf()) :
    QrcReferences(), Map<String, String> by data
