/*
 * Holds an immutable scan filter made of a scanner type and an optional service UUID and address,
 * built through Builder. equals and hashCode compare all three fields. match treats a null filter
 * field as a wildcard.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import java.util.UUID

internal class ScannerSettings private constructor(
    val type: ScannerType,
    val service: UUID?,
    val address: String?,
) {
    internal class Builder(private val type: ScannerType) {
        private var service: UUID? = null
        private var address: String? = null
        fun service(service: UUID?) = apply { this.service = service }
        fun address(address: String?) = apply { this.address = address }
        fun build() = ScannerSettings(type, service, address)
    }

    override fun equals(other: Any?): Boolean = when {
        other === this -> true
        other !is ScannerSettings -> false
        type != other.type -> false
        service != other.service -> false
        address != other.address -> false
        else -> true
    }

    /**
     * A null service or address hashes as 0 through Kotlin's nullable hashCode.
     */
    override fun hashCode() = (type.hashCode() * 31 + service.hashCode()) * 31 + address.hashCode()
    /**
     * With service null and an address set, any result with that address matches, whatever its
     * services.
     */
    fun match(result: ScanResult) = (service == null || result.services.contains(service)) && (address == null || address == result.address)
}
