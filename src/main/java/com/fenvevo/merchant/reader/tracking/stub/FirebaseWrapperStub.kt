/*
 * Satisfies FirebaseWrapper for injection and ignores any user identifier passed to it.
 */
package com.fenvevo.merchant.reader.tracking.stub

import com.fenvevo.base.analytics.observability.FirebaseWrapper
import javax.inject.Inject

class FirebaseWrapperStub @Inject constructor() : FirebaseWrapper {
    override fun setUserIdentifier(userIdentifier: String) {
        // Stub implementation: do nothing
    }
}
