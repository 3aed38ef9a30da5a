/*
 * Reads the stored MFA software key id from the "auth" preference store for use as a login request
 * parameter.
 */
package com.fenvevo.merchant.reader.identitylib.ui.activities.ssologin

import com.fenvevo.base.common.storage.PreferenceStorage
import com.fenvevo.base.common.storage.PreferenceStorageBuilder
import javax.inject.Inject

class ReaderMfaPreferenceStorage @Inject constructor(
    preferenceStorageBuilder: PreferenceStorageBuilder,
) {
    /**
     * The store is built once per instance.
     */
    private val preferenceStorage: PreferenceStorage = preferenceStorageBuilder.build("auth")

    /**
     * Returns null when no key id has been saved.
     */
    fun getSoftwareKeyId(): String? = preferenceStorage.getString("mfaKeyId")
}
