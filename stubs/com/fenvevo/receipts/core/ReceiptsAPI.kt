package com.fenvevo.receipts.core

import com.fenvevo.base.common.config.model.DeviceInformation
import com.fenvevo.base.common.network.Configuration
import com.fenvevo.identity.auth.api.AuthToken
import okhttp3.OkHttpClient

/**
 * Stand-in for the receipts API client library (not in this repository, served by no registry): the
 * service that fetches a transaction's receipts. No member of it is called in the tree.
 */
interface ReceiptsService

/**
 * Stand-in for the receipts API client library: builds the [ReceiptsService] for a merchant's
 * receipts URL and credentials.
 */
class ReceiptsAPI private constructor(
    val configuration: Configuration,
    val deviceInformation: DeviceInformation,
    val okHttpClient: OkHttpClient,
    val authPolicyProvider: AuthToken?,
) : ReceiptsService {

    class Builder(
        private val configuration: Configuration,
        private val deviceInformation: DeviceInformation,
        private val okHttpClient: OkHttpClient,
        private val authPolicyProvider: AuthToken?,
    ) {
        fun build(): ReceiptsService = ReceiptsAPI(configuration, deviceInformation, okHttpClient, authPolicyProvider)
    }
}
