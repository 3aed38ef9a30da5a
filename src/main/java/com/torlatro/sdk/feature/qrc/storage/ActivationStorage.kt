package com.torlatro.sdk.feature.qrc.storage

import kotlinx.coroutines.flow.Flow

interface ActivationStorage {

    /**
     * Returns the value passed in, not a value read back from storage.
     */
    fun setEnabled(orgId: String, enabled: Boolean): Boolean
    fun isEnabled(orgId: String): Boolean
    fun monitor(orgId: String): Flow<Boolean>

    companion object
}
