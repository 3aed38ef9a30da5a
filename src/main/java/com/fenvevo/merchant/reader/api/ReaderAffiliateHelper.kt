package com.fenvevo.merchant.reader.api

import com.fenvevo.base.common.affiliate.AffiliateHelper
import com.fenvevo.base.common.config.ConfigProvider
import com.fenvevo.merchant.reader.models.AffiliateModel
import javax.inject.Inject

/**
 * The reader module's [AffiliateHelper], over the module's affiliate.
 */
class ReaderAffiliateHelper @Inject constructor(
    private val configProvider: ConfigProvider,
    private val affiliateModel: AffiliateModel,
) : AffiliateHelper
