package com.torlatro.sdk.commons.network

/**
 * ActiveNetworkInfo holds network type and network reference to user instead of actual platform object.
 */
class ActiveNetworkInfo(val network: Int, val type: Network.Type) {

    /**
     * Equality and hashCode use only network, so two infos with the same network but different
     * types compare equal.
     */
    override fun equals(other: Any?): Boolean = when {
        this === other -> true
        other !is ActiveNetworkInfo -> false
        else -> other.network == network
    }

    override fun hashCode(): Int = network
}
