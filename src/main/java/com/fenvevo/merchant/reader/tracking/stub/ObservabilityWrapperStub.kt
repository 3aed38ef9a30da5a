/*
 * Observability wrapper whose init does nothing, so no exporter is ever started.
 */
package com.fenvevo.merchant.reader.tracking.stub

import com.fenvevo.base.analytics.observability.ObservabilityWrapper
import javax.inject.Inject

/**
 * The SDK flavour sets up no observability exporters.
 */
class ObservabilityWrapperStub @Inject constructor() : ObservabilityWrapper {
    /**
     * Has no effect, however often it is called.
     */
    override fun init() {
        // Stub implementation: do nothing
    }
}
