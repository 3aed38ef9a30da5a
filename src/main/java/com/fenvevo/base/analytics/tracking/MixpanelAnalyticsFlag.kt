package com.fenvevo.base.analytics.tracking

/**
 * Whether events go to Mixpanel; none of its members is called in this program.
 */
interface MixpanelAnalyticsFlag
