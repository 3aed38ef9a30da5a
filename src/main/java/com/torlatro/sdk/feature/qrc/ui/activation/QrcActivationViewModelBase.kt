/*
 * Base ViewModel for the activation screen. It turns the ActivationState values from the module
 * into QrcActivationViewState values published through viewState, and it reports user actions and
 * state transitions to the analytics reporter. onStart runs the activation check once, starting
 * from Initial, and onActivateClick collects module.activate(). Both feed changeState, which also
 * starts and cancels a timed subtitle flow while activation is in progress. latestState mirrors
 * each posted value, so consecutive updates compare against the right previous state. Link clicks
 * become ACTION_VIEW intents built from infoProvider.links.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torlatro.sdk.core.asMonitored
import com.torlatro.sdk.feature.qrc.activation.QrcActivationModule
import com.torlatro.sdk.feature.qrc.activation.QrcActivationModule.ActivationState
import com.torlatro.sdk.feature.qrc.analytics.ActivationAnalyticsReporter
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal abstract class QrcActivationViewModelBase(
    private val id: UUID,
    private val activationReporter: ActivationAnalyticsReporter,
    private val infoProvider: QrcInfoProvider,
    private val module: QrcActivationModule
) :
    ViewModel(), QrcActivationViewModel {

    private val monitoredViewModelScope = viewModelScope.asMonitored
    private val activationState = MutableLiveData<QrcActivationViewState>(QrcActivationViewState.Initial)
    /**
     * Set to true the first time an Activating state arrives and never cleared here. Before that,
     * failure reasons are dropped, so a failure from the initial check shows NotActivated with no
     * error.
     */
    private var showError: Boolean = false
    /**
     * Collection of activationSteps. It is started on entering Activating and cancelled on leaving
     * it, so the subtitle is only ever driven by one job at a time.
     */
    private var delaySubtitleJob: Job? = null
    // Last state handed to activationState, before a posted value is applied on the main thread.
    private var latestState: QrcActivationViewState = QrcActivationViewState.Initial

    // Subtitle steps shown while activation takes longer than expected
    private val activationSteps = flow {
        // Timeline: step 0 at once, step 1 after 20 s, step 2 after 30 s in all, after which the
        // flow completes.
        emit(0)
        delay(TimeUnit.SECONDS.toMillis(20))
        emit(1)
        delay(TimeUnit.SECONDS.toMillis(10))
        emit(2)
    }

    override fun onPageChanged(position: Int, isLastPage: Boolean) {
        // Position 1 is the second page, so this fires each time the user reaches it, the first
        // time on their first swipe.
        if (position == 1)
            activationReporter.reportStartPagerScroll()
        if (isLastPage)
            activationReporter.reportShowPagerLastPage()
    }

    override val viewState: LiveData<QrcActivationViewState> = activationState

    override fun onActivateClick() {
        activationReporter.reportClickedActivate()
        // Each click starts another collection of the activate flow in the monitored scope.
        // Earlier collections are not cancelled here.
        module.activate()
            .onEach { changeState(it) }
            .launchIn(monitoredViewModelScope)
    }

    override fun onBottomSheetExpanded() {
        activationReporter.reportReportBottomSheetExpanded()
    }

    /**
     * Returns null when infoProvider has no link for the type, and then nothing is reported.
     */
    override fun onLinkClick(type: QrcLinkType): Intent? {
        return performLinkClick(type)
            ?.also {
                when (type) {
                    QrcLinkType.READ_MORE -> activationReporter.reportClickedReadMore()
                    QrcLinkType.GENERAL_TERMS -> activationReporter.reportClickedGeneralTerms()
                    QrcLinkType.PAYMENT_TERMS -> activationReporter.reportClickedPaymentsTerms()
                    QrcLinkType.PRIVACY_TERMS -> activationReporter.reportClickedPrivacyTerms()
                }
            }
    }

    override fun onStart() {
        // Makes the check run only once, because after the first call the state is Starting or
        // later.
        if (activationState.value !is QrcActivationViewState.Initial) return

        // Set synchronously with value rather than posted, so a second onStart sees Starting
        // straight away.
        activationState.value = QrcActivationViewState.Starting
        latestState = QrcActivationViewState.Starting
        activationReporter.reportScreenOpen()
        module.checkActivation()
            .onEach { changeState(it) }
            .launchIn(monitoredViewModelScope)
    }

    override fun onSwitchChanged(enabled: Boolean) {
        // The toggle only applies while Activated. toggleEnabled returns the resulting state
        // directly, and changeState then reports the toggle if enabled actually changed.
        if (activationState.value !is QrcActivationViewState.Activated) return
        changeState(module.toggleEnabled(enabled))
    }

    private fun changeState(state: ActivationState) {

        // The last state set or posted, even if a posted value has not yet been applied.
        val oldState = latestState

        val newState = when (state) {
            is ActivationState.Unknown,
            is ActivationState.FeatureNotEnabled -> QrcActivationViewState.Invalid
            is ActivationState.NotActivated -> QrcActivationViewState.NotActivated(null)
            is ActivationState.Activating -> {
                showError = true
                // Keeps the current subtitle step, so repeated Activating emissions from the
                // module don't reset the subtitle back to step 0.
                if (oldState is QrcActivationViewState.Activating)
                    QrcActivationViewState.Activating(oldState.subtitleStep)
                else
                    QrcActivationViewState.Activating()
            }
            is ActivationState.ActivationFailed -> QrcActivationViewState.NotActivated(
                state.reason.takeIf { showError }
            )
            is ActivationState.Activated -> QrcActivationViewState.Activated(state.enabled)
        }

        if (oldState is QrcActivationViewState.Initial &&
            state is ActivationState.FeatureNotEnabled
        )
            activationReporter.reportFeatureFlagMissing()

        val activateInProgress = oldState is QrcActivationViewState.Activating
        if (!activateInProgress && newState is QrcActivationViewState.Activating) {
            delaySubtitleJob?.cancel()
            delaySubtitleJob = activationSteps
                .onEach {
                    latestState = QrcActivationViewState.Activating(subtitleStep = it)
                    activationState.postValue(latestState)
                }
                .launchIn(monitoredViewModelScope)
        }

        // Leaving Activating cancels the steps, so a late step cannot overwrite a following
        // Activated or NotActivated state.
        if (activateInProgress && newState !is QrcActivationViewState.Activating) {
            delaySubtitleJob?.cancel()
            delaySubtitleJob = null
        }

        // Errors and completions are reported only when coming from Activating, so results of the
        // initial check are not counted as activation outcomes.
        if (activateInProgress && state is ActivationState.ActivationFailed) {
            activationReporter.reportActivationError(state.reason)
        }
        if (activateInProgress && newState is QrcActivationViewState.Activated) {
            activationReporter.reportActivationCompleted()
        }
        // A toggle is reported only for a real change of enabled between two Activated states.
        if (oldState is QrcActivationViewState.Activated && newState is QrcActivationViewState.Activated) {
            if (oldState.enabled != newState.enabled)
                activationReporter.reportToggled(newState.enabled)
        }

        // latestState is updated before posting, because postValue applies the value later on the
        // main thread.
        latestState = newState
        activationState.postValue(newState)
    }

    private fun performLinkClick(type: QrcLinkType): Intent? =
        infoProvider.links[type]?.let {
            Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(it)
            }
        }
}
