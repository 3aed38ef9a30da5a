package com.fenvevo.merchant.reader.monitoring.reader

import javax.inject.Qualifier

/**
 * The observability source of the card reader.
 */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class ReaderObservability
