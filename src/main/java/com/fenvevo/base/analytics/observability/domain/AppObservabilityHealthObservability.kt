package com.fenvevo.base.analytics.observability.domain

import javax.inject.Qualifier

/**
 * Marks the observability provider that reports on the health of the app's own observability.
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class AppObservabilityHealthObservability
