/*
 * Supplies stub implementations for the analytics, tracking, observability and Optimizely types,
 * so a Dagger component can satisfy them with these stubs. Most entries are @Binds methods that
 * alias an interface to a stub class Dagger builds itself. They are scoped @Singleton so the
 * component reuses one instance, but the Otel bindings carry no scope. Objects constructed by hand
 * sit in the companion object as @Provides methods. The Optimizely interfaces chain through
 * OptimizelyWrapper, so they share whatever stub is chosen for it.
 */
package com.fenvevo.merchant.reader.di.dagger.modules.stubs

import com.fenvevo.analyticskit.Analytics
import com.fenvevo.analyticskit.RemoteConfig
import com.fenvevo.base.analytics.observability.FirebaseWrapper
import com.fenvevo.base.analytics.observability.ObservabilityWrapper
import com.fenvevo.base.analytics.observability.exporters.otel.OtelConfigurator
import com.fenvevo.base.analytics.observability.exporters.otel.OtelOkhttpFactory
import com.fenvevo.base.analytics.tracking.MixpanelAnalyticsFlag
import com.fenvevo.base.analytics.tracking.MixpanelAnalyticsProvider
import com.fenvevo.merchant.reader.identitylib.observability.LoginFlowTracker
import com.fenvevo.merchant.reader.identitylib.stub.StubLoginFlowTracker
import com.fenvevo.merchant.reader.monitoring.cube.JsonRpcLogger
import com.fenvevo.merchant.reader.monitoring.cube.JsonRpcLoggerStub
import com.fenvevo.merchant.reader.monitoring.reader.ReaderObservabilityAdapterApi
import com.fenvevo.merchant.reader.monitoring.reader.stub.ReaderObservabilityAdapterStub
import com.fenvevo.merchant.reader.tracking.stub.AnalyticsTrackerStub
import com.fenvevo.merchant.reader.tracking.stub.FirebaseWrapperStub
import com.fenvevo.merchant.reader.tracking.stub.MixpanelAnalyticsFlagStub
import com.fenvevo.merchant.reader.tracking.stub.ObservabilityWrapperStub
import com.fenvevo.merchant.reader.tracking.stub.OptimizelyStub
import com.fenvevo.merchant.reader.tracking.stub.OtelConfiguratorStub
import com.fenvevo.merchant.reader.tracking.stub.OtelOkhttpFactoryStub
import com.fenvevo.merchant.reader.tracking.stub.RemoteConfigurationStub
import dagger.Binds
import dagger.Module
import dagger.Provides
import com.fenvevo.abtesting.OptimizelyWrapper
import com.fenvevo.abtesting.OptimizelyAnalytics
import com.fenvevo.abtesting.OptimizelyRemoteConfig
import javax.inject.Singleton

/**
 * Module that is responsible to provide the implementation of Analytics modules for SDK
 */
@Module
@Suppress("TooManyFunctions")
interface DaggerSDKAnalyticsStubModule {
    /**
     * Bind stub implementations for the analytics objects
     */
    @Binds
    @Singleton
    fun bindFirebaseWrapper(firebaseWrapperStub: FirebaseWrapperStub): FirebaseWrapper

    /**
     * The parameter name authManager is only a label, because Dagger matches by type, so
     * RemoteConfig resolves to RemoteConfigurationStub.
     */
    @Binds
    @Singleton
    fun bindRemoteConfig(authManager: RemoteConfigurationStub): RemoteConfig

    /**
     * OptimizelyAnalytics and OptimizelyRemoteConfig below also reach OptimizelyStub through this
     * binding, so changing it here changes all three.
     */
    @Binds
    @Singleton
    fun bindOptimizely(optimizelyStub: OptimizelyStub): OptimizelyWrapper

    @Binds
    @Singleton
    fun bindAnalytics(authManager: AnalyticsTrackerStub): Analytics

    @Binds
    @Singleton
    fun bindJsonRpcLoggerStub(jsonRpcLoggerStub: JsonRpcLoggerStub): JsonRpcLogger

    @Binds
    @Singleton
    fun bindLoginFlowTracker(loginFlowTracker: StubLoginFlowTracker): LoginFlowTracker

    @Binds
    @Singleton
    fun bindObservabilityWrapper(observabilityWrapperStub: ObservabilityWrapperStub): ObservabilityWrapper

    @Binds
    @Singleton
    fun bindReaderObservabilityAdapterStub(
        readerObservabilityAdapterStub: ReaderObservabilityAdapterStub,
    ): ReaderObservabilityAdapterApi

    /**
     * This binding is unscoped, so unless OtelConfiguratorStub is scoped itself, each injection
     * site gets a new instance.
     */
    @Suppress("FunctionMaxLength")
    @Binds
    fun bindOtelConfiguration(otelAppConfigurator: OtelConfiguratorStub): OtelConfigurator

    @Suppress("FunctionMaxLength")
    @Binds
    fun bindOtelOkhttpFactory(otelOkhttpFactoryStub: OtelOkhttpFactoryStub): OtelOkhttpFactory

    /**
     * Provide the optimizely instance as optimizely analytics
     */
    @Binds
    @Singleton
    fun provideOptimizelyAnalytics(
        opt: OptimizelyWrapper,
    ): OptimizelyAnalytics

    /**
     * Provide the optimizely instance as optimizely remote config
     */
    @Binds
    @Singleton
    fun provideOptimizelyRemoteConfig(
        opt: OptimizelyWrapper,
    ): OptimizelyRemoteConfig

    companion object {
        @Provides
        @Singleton
        fun provideMixpanelAnalyticsProvider(): MixpanelAnalyticsProvider =
            MixpanelAnalyticsProvider()

        /**
         * MixpanelAnalyticsFlag gets a stub, while MixpanelAnalyticsProvider above is constructed
         * directly as its own class.
         */
        @Provides
        @Singleton
        fun provideMixpanelAnalyticsFlag(): MixpanelAnalyticsFlag {
            // The stub is built by hand, so it needs no @Inject constructor, and @Singleton keeps
            // it to one instance per component.
            return MixpanelAnalyticsFlagStub()
        }
    }
}
