/*
 * Registers the OpenTelemetry pieces with Hilt's singleton component. Four interfaces are bound to
 * their implementations, and the SDK itself is built once by the app configurator. Because that
 * configurator may return no SDK, consumers receive a nullable OpenTelemetrySdk and must handle
 * its absence.
 */
package com.fenvevo.base.analytics.di

import com.fenvevo.base.analytics.observability.exporters.otel.OtelAppConfigurator
import com.fenvevo.base.analytics.observability.exporters.otel.OtelConfigurator
import com.fenvevo.base.analytics.observability.exporters.otel.OtelNetworkAttributesMapper
import com.fenvevo.base.analytics.observability.exporters.otel.OtelNetworkAttributesMapperImpl
import com.fenvevo.base.analytics.observability.exporters.otel.OtelOkhttpFactory
import com.fenvevo.base.analytics.observability.exporters.otel.OtelOkhttpFactoryImpl
import com.fenvevo.base.analytics.observability.exporters.otel.span.NetworkTracingSpanController
import com.fenvevo.base.analytics.observability.exporters.otel.span.NetworkTracingSpanControllerImpl
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import io.opentelemetry.sdk.OpenTelemetrySdk
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
interface HiltOpenTelemetryModule {

    @Binds
    fun bindOtelConfiguration(
        otelAppConfigurator: OtelAppConfigurator,
    ): OtelConfigurator

    /**
     * This binding is scoped, so all OtelOkhttpFactory consumers in the component share one
     * instance.
     */
    @Singleton
    @Binds
    fun bindOtelOkHttp(
        otelOkhttpInterceptorFactory: OtelOkhttpFactoryImpl,
    ): OtelOkhttpFactory

    @Binds
    fun bindOtelNetworkAttributesMapper(
        otelNetworkAttributesMapper: OtelNetworkAttributesMapperImpl
    ): OtelNetworkAttributesMapper

    @Binds
    fun bindNetworkTracingSpanController(
        networkTracingSpanController: NetworkTracingSpanControllerImpl
    ): NetworkTracingSpanController

    companion object {

        @Singleton
        @Provides
        fun provideTelemetrySDK(
            otelAppConfigurator: OtelAppConfigurator,
        ): OpenTelemetrySdk? {
            // Runs at most once per component because of @Singleton, and yields null when the
            // remote flag turns OpenTelemetry off.
            return otelAppConfigurator.getOtelSDK()
        }

    }

}
