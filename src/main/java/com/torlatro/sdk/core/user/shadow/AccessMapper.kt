/*
 * Maps access data, turning null permissions into an empty set.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.Access

internal class AccessMapper {
    fun map(from: AccessDto): Access = Access(from.permissions.orEmpty())
}
