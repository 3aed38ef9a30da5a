/*
 * Hilt module in the singleton component that binds each observability interface to its
 * implementation and supplies the ObservabilityProvider that these implementations inject.
 */
package com.fenvevo.merchant.reader.identitylib.observability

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
internal interface HiltIdentityLibObservabilityModule  {
    @Binds
    fun bindIdentityObservabilityProvider(
        identityObservabilityHelper: IdentityObservabilityLoggerImpl,
    ): IdentityObservabilityLogger

    @Binds
    fun bindAuthObservabilityLogger(
        authObservabilityLogger: AppAuthObservabilityLoggingContract
    ): AuthObservabilityLogger

    /**
     * Only this binding is scoped here, so one LoginFlowObservabilityTracker is shared app-wide.
     */
    @Singleton
    @Binds
    fun bindLoginFlowTracker(
        loginFlowTracker: LoginFlowObservabilityTracker
    ): LoginFlowTracker

    @Binds
    fun bindLoginTracer(
        identityObservabilityTracer: LoginTracerImpl
    ): LoginTracer

    companion object {
        /**
         * Unscoped, so each injection asks ObservabilityFactory for the provider named identity;
         * whether the same instance comes back is up to the factory.
         */
        @Provides
        fun provideIdentityObservabilityProvider(): ObservabilityProvider =
            ObservabilityFactory.getProvider("identity")
    }
}
