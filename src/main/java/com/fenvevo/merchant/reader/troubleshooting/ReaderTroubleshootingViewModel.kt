/*
 * Turns a requested troubleshooting step into a navigation command for the hosting activity by
 * posting a lambda that calls the matching Navigation method. A missing reader overrides the
 * requested step with reader selection.
 */
package com.fenvevo.merchant.reader.troubleshooting

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenvevo.base.common.util.Event
import com.fenvevo.merchant.reader.troubleshooting.model.TroubleshootedReader
import com.fenvevo.merchant.reader.troubleshooting.model.TroubleshootingCaller
import com.fenvevo.merchant.reader.troubleshooting.model.TroubleshootingStep
import javax.inject.Inject

/**
 * Manage all the logic for the Troubleshooting Fragments
 */
class ReaderTroubleshootingViewModel @Inject constructor() : ViewModel() {

    /**
     * Each value wraps a lambda whose receiver is Navigation, so the ViewModel holds no reference
     * to the activity; only the read-only LiveData below is exposed.
     */
    private val _navigationCommand = MutableLiveData<Event<Navigation.() -> Unit>>()
    val navigationCommand: LiveData<Event<Navigation.() -> Unit>> = _navigationCommand

    /**
     * Method used to ensure that the correct flow occurs based on what step was passed to the
     * transformation. If a [TroubleshootedReader] is null, always begin with Reader Selection
     */
    fun initTroubleshooting(
        troubleshootingStep: TroubleshootingStep,
        caller: TroubleshootingCaller,
        troubleshootedReader: TroubleshootedReader?
    ) {
        // The other listed steps all need a reader. For example, BT_RESET_OPTION with a null
        // reader shows reader selection, and with a reader it shows the reset option.
        if (troubleshootedReader == null) {
            // postValue delivers on the main thread. If it is called twice before delivery, only
            // the last value arrives.
            _navigationCommand.postValue(Event { showReaderSelectionStep(caller) })
            return
        }

        // Any step not listed below posts nothing, so no step is shown.
        when (troubleshootingStep) {
            TroubleshootingStep.READER_SELECTION -> _navigationCommand.postValue(Event {
                showReaderSelectionStep(caller)
            })
            TroubleshootingStep.READER_NOT_FOUND -> _navigationCommand.postValue(Event {
                showReaderNotFoundStep(
                    caller,
                    troubleshootedReader
                )
            })
            TroubleshootingStep.BT_RESET_OPTION -> _navigationCommand.postValue(Event {
                showBtResetOptionStep(
                    troubleshootedReader
                )
            })
            TroubleshootingStep.BT_CONNECTION_FAILURE -> _navigationCommand.postValue(Event {
                showBtConnectionFailureStep(
                    troubleshootedReader
                )
            })
            else -> {
                // Nothing
            }
        }
    }
}
