/*
 * Holds the state of one SDK activity run, built from its launching Intent by Factory. The Action
 * is read from an Intent extra, and its featureId picks the FeatureConf from the SDK's registry.
 * requirements() and start() then post a requirements screen or a feature screen to views,
 * choosing the dev-mode variant when dev mode is on and the feature supports it. Screens report
 * back through finish and prepareResult, which post to result and done. Because result starts as
 * Cancelled, finishing without a result yields Cancelled.
 */
package com.torlatro.sdk.ui

import android.content.Intent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.torlatro.sdk.TorlatroSDKImpl
import com.torlatro.sdk.commons.util.DevMode
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.error.TorlatroSDKFailureReason
import com.torlatro.sdk.core.error.TorlatroThrowable
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.requirements.RequirementsFragment
import com.torlatro.sdk.features.Action
import com.torlatro.sdk.features.DevModeFeature
import com.torlatro.sdk.features.FeatureConf
import com.torlatro.sdk.features.Information
import com.torlatro.sdk.features.OrientationLockAction

internal class TorlatroViewModel(override val intent: Intent) : ViewModel(), SdkViewModel, Loggable {

    internal val result = MutableLiveData<TorlatroResult>(TorlatroResult.Cancelled)
    internal val done = MutableLiveData(false)
    internal val views = MutableLiveData<NavView?>(null)
    internal var isConfigurationChanged: Boolean = false

    /**
     * Lazy, so a missing extra throws RuntimeException on first access rather than at
     * construction.
     */
    override val action: Action by lazy {
        intent.getParcelableExtra<Action>("TorlatroSDKActivity::Action")
            ?: throw RuntimeException("No action found in the Intent.")
    }

    /**
     * Throws TorlatroThrowable when the action's featureId is not registered; isActionValid,
     * requirements and start all go through here.
     */
    override val feature: FeatureConf by lazy {
        TorlatroSDKImpl.features[action.featureId]
            ?: throw TorlatroThrowable(action.featureId, "No feature found: ${action.featureId}")
    }

    private val logger = Log.get("TorlatroViewModel")

    /**
     * Null when the SDK has no analytics, which turns reportUnexpectedActivityFinish into a no-op.
     */
    private val reporter: TorlatroActivityReporter? by lazy {
        TorlatroSDKImpl.analytics?.let {
            TorlatroActivityReporter.create(it)
        }
    }

    @Suppress("UNCHECKED_CAST")
    class Factory(private val intent: Intent) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T = TorlatroViewModel(intent) as T
    }

    /**
     * A null withResult leaves the last posted result, Cancelled by default, in place.
     */
    override fun finish(withResult: TorlatroResult?) {
        withResult?.let(::prepareResult)
        done.postValue(true)
    }

    override fun prepareResult(value: TorlatroResult) {
        result.postValue(value)
    }

    internal fun isActionValid() = feature.isActionValid(action)

    internal fun reportUnexpectedActivityFinish(failureReason: TorlatroSDKFailureReason) {
        reporter?.reportUnexpectedActivityFinish(failureReason.javaClass.simpleName)
    }

    internal fun requirements() {
        val requirements = feature.let {
            when {
                DevMode.isEnabled && it is DevModeFeature -> it.devModeRequirements(action)
                else -> it.requirements(action)
            }
        }
        val requirementsFragment = RequirementsFragment.Builder().apply {
            requirements.forEach {
                requirement(it)
            }
        }.build()
        // postValue lets this run off the main thread; observers receive the NavView later on the
        // main thread.
        views.postValue(NavView(requirementsFragment))
    }

    internal fun start() {
        val fragment = feature.let {
            when {
                DevMode.isEnabled && it is DevModeFeature -> it.devModeScreen(action)
                else -> it.screen(action)
            }
        }
        views.postValue(NavView(fragment))
    }

    /**
     * Only a new Intent whose action is an Information and whose featureId is registered is
     * accepted; a missing action or an unknown feature gives false.
     */
    internal fun shouldHandleNewIntent(intent: Intent?): Boolean {
        val latest = intent?.getParcelableExtra<Action>("TorlatroSDKActivity::Action")
        return when {
            latest == null -> false
            else -> TorlatroSDKImpl.features[latest.featureId]?.run {
                logger.d("New intent with action: $latest and feature: $this")
                latest is Information
            } ?: false
        }
    }

    /**
     * Actions implementing OrientationLockAction may override the caller's portrait preference;
     * any other action passes lockPortrait through unchanged.
     */
    internal fun shouldLockToPortrait(lockPortrait: Boolean): Boolean {
        return when (val action = action) {
            is OrientationLockAction -> action.lockPortraitOrientation(lockPortrait)
            else -> lockPortrait
        }
    }
}
