/*
 * Hilt module in the singleton component that wires the cube call-result logging. It binds the
 * logger interface to the implementation that reports to observability, and provides that
 * implementation's two qualified dependencies: a provider named "cube" and a Gson variant for
 * legacy field naming and lowercase enums.
 */
package com.fenvevo.merchant.reader.monitoring.cube

import com.google.gson.Gson
import com.fenvevo.merchant.reader.di.dagger.qualifiers.LegacyJavaCompatGson
import com.fenvevo.merchant.reader.network.parser.LowercaseEnumTypeAdapterFactory
import com.fenvevo.merchant.reader.network.parser.SumUpFieldNamingStrategy
import com.fenvevo.observabilitylib.ObservabilityFactory
import com.fenvevo.observabilitylib.ObservabilityProvider
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
interface HiltCubeMonitoringModule {

    /**
     * Binds JsonRpcLogger to JsonRpcLoggerImpl; the parameter name does not change which class is
     * bound.
     */
    @Binds
    fun bindJsonRpcLoggerStub(jsonRpcLoggerStub: JsonRpcLoggerImpl): JsonRpcLogger

    companion object {

        /**
         * Not scoped, so the factory is asked for the "cube" provider on each injection.
         */
        @Provides
        @CubeObservability
        fun provideCubeObservability(): ObservabilityProvider =
            ObservabilityFactory.getProvider("cube")

        /**
         * Starts from the injected Gson's settings, adds the naming strategy and enum adapter, and
         * keeps one instance for the app.
         */
        @Provides
        @Singleton
        @LegacyJavaCompatGson
        fun provideLegacyJavaCompatGson(
            gson: Gson,
        ): Gson = gson.newBuilder()
            .setFieldNamingStrategy(SumUpFieldNamingStrategy())
            .registerTypeAdapterFactory(LowercaseEnumTypeAdapterFactory()).create()
    }
}
