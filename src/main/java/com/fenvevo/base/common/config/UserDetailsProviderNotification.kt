package com.fenvevo.base.common.config

import flow.ValueFlow

interface UserDetailsProviderNotification {

    /**
     * Implementations supply this flow; the interface only exposes it to observers.
     */
    val changeFlow: ValueFlow
}
