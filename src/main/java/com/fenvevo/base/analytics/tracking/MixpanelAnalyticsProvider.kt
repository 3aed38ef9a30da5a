package com.fenvevo.base.analytics.tracking

/**
 * The Mixpanel analytics of the app; none of its members is called in this program.
 */
class MixpanelAnalyticsProvider
