package com.fenvevo.merchant.reader.di.dagger.qualifiers

import javax.inject.Qualifier

/**
 * The Gson that reads the backend's answers into the module's older Java models.
 */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class LegacyJavaCompatGson
