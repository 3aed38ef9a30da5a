package com.fenvevo.merchant.reader.monitoring.cube

import javax.inject.Qualifier

/**
 * The observability source of the backend ("cube") calls.
 */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class CubeObservability
