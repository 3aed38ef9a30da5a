/*
 * Marker annotation with SOURCE retention, so reflection cannot read it at runtime.
 */
package com.torlatro.sdk.feature.qrc.model

@Retention(AnnotationRetention.SOURCE)
public annotation class TaxRateType
