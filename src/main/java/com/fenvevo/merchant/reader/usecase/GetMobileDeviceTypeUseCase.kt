/*
 * Chooses the string resource naming the mobile device; the register-app config check runs first,
 * so it overrides isTablet.
 */
package com.fenvevo.merchant.reader.usecase

import com.fenvevo.base.common.config.ConfigProvider
import com.fenvevo.merchant.reader.R as ReaderResourceIds

import javax.inject.Inject

class GetMobileDeviceTypeUseCase @Inject constructor(
    private val configProvider: ConfigProvider,
) {

    operator fun invoke(
        isTablet: Boolean,
    ) = when {
        configProvider.isRegisterApp -> ReaderResourceIds.string.sumup_pos_lite
        isTablet -> ReaderResourceIds.string.sumup_tablet
        else -> ReaderResourceIds.string.sumup_phone
    }
}
