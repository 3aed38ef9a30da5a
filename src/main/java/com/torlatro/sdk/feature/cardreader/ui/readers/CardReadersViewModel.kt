/*
 * Wraps a ReadersSettingsViewModel, built from the configured pairing manager, in the Android
 * ViewModel lifecycle. State and intents pass straight through to it, and clearing sends Stop.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.feature.cardreader.models.ViewModel
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.readers.pairing.DirectPairData
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature

internal class CardReadersViewModel : androidx.lifecycle.ViewModel(), ViewModel<ReadersSettingsViewModel.State, ReadersSettingsViewModel.ViewIntent> {
  private val viewModel = ReadersSettingsViewModel(CardReaderFeature.Configuration.pairingManager)
  override val state: State<ReadersSettingsViewModel.State> = viewModel.state
  override fun intent(intent: ReadersSettingsViewModel.ViewIntent): Unit = viewModel.intent(intent)

  override fun onCleared() {
    super.onCleared()
    viewModel.intent(ReadersSettingsViewModel.ViewIntent.Stop)
  }

  private var started = false
  /**
   * The first call sends Start, passing directPair even when it is null. Later calls only switch
   * to direct pairing when directPair is non-null, and otherwise do nothing.
   */
  internal fun onStart(directPair: DirectPairData? = null) {
    if (started) {
      directPair?.let { viewModel.intent(ReadersSettingsViewModel.ViewIntent.SwitchToDirectPair(it)) }
    } else {
      started = true
      viewModel.intent(ReadersSettingsViewModel.ViewIntent.Start(directPair))
    }
  }
}
