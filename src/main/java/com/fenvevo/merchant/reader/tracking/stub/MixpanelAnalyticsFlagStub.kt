package com.fenvevo.merchant.reader.tracking.stub

import com.fenvevo.base.analytics.tracking.MixpanelAnalyticsFlag

/**
 * The SDK flavour's Mixpanel flag.
 */
class MixpanelAnalyticsFlagStub : MixpanelAnalyticsFlag
