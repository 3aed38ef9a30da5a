/*
 * Supplies random UUIDs through an interface instead of UUID.randomUUID directly.
 */
package com.fenvevo.base.common.util

import java.util.UUID

interface UUIDFactory {
    fun randomUUID(): UUID
}
