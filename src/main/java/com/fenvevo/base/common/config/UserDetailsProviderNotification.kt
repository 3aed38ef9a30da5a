/*
 * Exposes a Unit flow whose emissions carry no data, only the fact that an event occurred.
 */
package com.fenvevo.base.common.config

import kotlinx.coroutines.flow.Flow

interface UserDetailsProviderNotification {

    val changeFlow: Flow<Unit>
}
