package com.fenvevo.merchant.reader.di.dagger

import android.content.Context
import com.fenvevo.base.common.di.BaseCommonInjectionManager
import com.fenvevo.txresult.api.di.dagger.TxResultDaggerHandler
import dagger.hilt.android.EntryPointAccessors

/**
 * DaggerHandler is responsible for creating and providing the function to fetch the injections to
 * Reader Dagger modules. The DaggerHandler has two entry functions a. createDaggerForApp: It will
 * create components on top of the dependencies exposed by the app through ReaderEntryPoint
 * b. createDaggerForSDK: It will create separate components on its own
 */
internal object DaggerHandler {

    /**
     * Set through setupDaggerHandler, which has to be called before this property is read
     */
    private lateinit var readerComponent: ReaderComponent

    /**
     * Throws UninitializedPropertyAccessException unless createDaggerForApp, createDaggerForSDK or
     * setupDaggerHandler has run first.
     */
    fun getReaderComponent(): ReaderComponent {
        return readerComponent
    }

    /**
     * The same ReaderComponent instance serves as the SumUpHelperComponent, so both getters share
     * one graph.
     */
    fun getSumUpHelperComponent(): SumUpHelperComponent {
        return getReaderComponent()
    }

    /**
     * App flavour: dependencies come from the app's graph through ReaderEntryPoint, passed
     * alongside the application context.
     */
    private fun readerAppSingletonComponent(context: Context): ReaderAppSingletonComponent {
        return DaggerReaderAppSingletonComponent.factory().create(
            context.applicationContext,
            EntryPointAccessors.fromApplication(context, ReaderEntryPoint::class.java),
        )
    }

    /**
     * SDK flavour needs only the application context; every other dependency is bound by the SDK's
     * own modules.
     */
    private fun readerSDKSingletonComponent(context: Context): ReaderSDKSingletonComponent {
        return DaggerReaderSDKSingletonComponent.factory().create(context.applicationContext)
    }

    /**
     * Calling either entry again replaces readerComponent and registers the new one again with
     * both shared handlers.
     */
    fun createDaggerForApp(context: Context) = setupDaggerHandler(
        context,
        readerAppSingletonComponent(context),
    )

    fun createDaggerForSDK(context: Context) = setupDaggerHandler(
        context,
        readerSDKSingletonComponent(context),
    )

    fun setupDaggerHandler(
        context: Context,
        readerComponentCreator: ReaderComponent,
    ) {
        // Must be assigned first, because the next two lines read the field rather than the
        // parameter. Moving it later would throw on the first setup, or pass the previous
        // component on a later one.
        DaggerHandler.readerComponent = readerComponentCreator
        BaseCommonInjectionManager.baseCommonComponent = readerComponent
        TxResultDaggerHandler.setupDaggerHandler(context, readerComponent)
    }
}
