/*
 * Produces random version-4 UUIDs through UUID.randomUUID behind the injectable UUIDFactory
 * interface.
 */
package com.fenvevo.base.common.util

import java.util.UUID

import javax.inject.Inject

class UUIDFactoryImpl @Inject constructor() : UUIDFactory {
    override fun randomUUID(): UUID = UUID.randomUUID()
}
