/*
 * Binds stub implementations to the identity and authentication interfaces: the token, refresh
 * token, auth request and migration trial types, plus the tracer and logger. A component that
 * installs this module receives these stubs wherever those interfaces are injected. The token,
 * request and migration bindings are scoped @Singleton, while the tracer and logger bindings are
 * unscoped.
 */
package com.fenvevo.merchant.reader.di.dagger.modules.stubs

import com.fenvevo.merchant.reader.identitylib.observability.IdentityObservabilityLogger
import com.fenvevo.merchant.reader.identitylib.observability.LoginTracer
import com.fenvevo.merchant.reader.identitylib.stub.StubAuthRequestProvider
import com.fenvevo.merchant.reader.identitylib.stub.StubIdentityObservabilityLogger
import com.fenvevo.merchant.reader.identitylib.stub.StubLoginTracer
import com.fenvevo.merchant.reader.identitylib.stub.StubMigrationRepository
import com.fenvevo.merchant.reader.identitylib.stub.StubRefreshTokenProvider
import com.fenvevo.merchant.reader.identitylib.stub.StubTokenProvider
import com.fenvevo.migration.MigrationTrialRepository
import com.fenvevo.identity.auth.api.AuthRequestProvider
import dagger.Binds
import dagger.Module
import com.fenvevo.identity.auth.api.AuthToken
import com.fenvevo.identity.auth.api.RefreshTokenProvider
import javax.inject.Singleton

/**
 * Module that is responsible to provide stub/Fake implementation of the identity modules that are
 * responsible to do authentication based tasks.
 */
@Module
@Suppress("TooManyFunctions")
interface DaggerSDKIdentityStubModule {

    /**
     * ReaderEntryPoint.tokenProvider takes AuthToken from the app graph, whereas this binding
     * supplies it from a stub.
     */
    @Singleton
    @Binds
    fun bindTokenProvider(tokenProvider: StubTokenProvider): AuthToken

    @Singleton
    @Binds
    fun bindRefreshTokenProvider(refreshTokenProvider: StubRefreshTokenProvider):
        RefreshTokenProvider

    @Singleton
    @Binds
    fun bindAuthRequestProvider(authRequestProvider: StubAuthRequestProvider): AuthRequestProvider

    @Singleton
    @Binds
    fun bindMigrationTrialRepository(
        migrationTrialRepository: StubMigrationRepository,
    ): MigrationTrialRepository

    @Binds
    fun bindLoginTracer(stub: StubLoginTracer): LoginTracer

    @Binds
    fun bindIdentityObservabilityLogger(stub: StubIdentityObservabilityLogger): IdentityObservabilityLogger
}
