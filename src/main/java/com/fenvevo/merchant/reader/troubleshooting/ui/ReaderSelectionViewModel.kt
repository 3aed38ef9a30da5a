/*
 * Turns a country-specific string-array resource into the reader types offered for
 * troubleshooting, picks the selection screen title from the caller, and publishes the chosen
 * reader through LiveData. getReaderList needs Resources from the caller because the use case only
 * supplies an array resource id, and the names in that array are converted to Reader.Type values.
 * onReaderSelected is the only writer of the published value; observers read it through
 * troubleshootedReader. Factory builds the view model with the same use case when it is not
 * created through injection.
 */
package com.fenvevo.merchant.reader.troubleshooting.ui

import android.content.res.Resources
import androidx.annotation.StringRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fenvevo.base.common.util.Event
import com.fenvevo.merchant.reader.R
import com.fenvevo.merchant.reader.models.Reader
import com.fenvevo.merchant.reader.troubleshooting.model.TroubleshootedReader
import com.fenvevo.merchant.reader.troubleshooting.model.TroubleshootingCaller
import com.fenvevo.merchant.reader.troubleshooting.usecase.GetTroubleshootedReaderArrayByCountryUseCase
import javax.inject.Inject

internal class ReaderSelectionViewModel @Inject constructor(
    private val getTroubleshootedReaderArrayByCountryUseCase: GetTroubleshootedReaderArrayByCountryUseCase,
) : ViewModel() {

    /**
     * Mutable backing field written only by onReaderSelected; the UI observes the read-only
     * troubleshootedReader view of it.
     */
    private val _troubleshootedReader = MutableLiveData<Event<TroubleshootedReader>>()
    val troubleshootedReader: LiveData<Event<TroubleshootedReader>> = _troubleshootedReader

    fun getReaderList(resources: Resources): List<Reader.Type> {
        // Each array entry must spell a Reader.Type constant exactly, for example "SOLO" becomes
        // Reader.Type.SOLO, because valueOf throws IllegalArgumentException on any other string;
        // the array's order is kept.
        return resources.getStringArray(getTroubleshootedReaderArrayByCountryUseCase())
            .map { Reader.Type.valueOf(it) }
    }

    @StringRes
    fun getTitle(
        troubleshootingCaller: TroubleshootingCaller,
    ): Int = if (troubleshootingCaller == TroubleshootingCaller.ONBOARDING) {
        R.string.sumup_bt_troubleshooting_reader_selection_onboarding_title
    } else {
        R.string.sumup_bt_troubleshooting_reader_selection_title
    }

    fun onReaderSelected(readerSelected: Reader.Type) {
        // postValue may be called from any thread and is delivered on the main thread; if it is
        // called twice before delivery, only the later reader reaches observers.
        _troubleshootedReader.postValue(Event(TroubleshootedReader(readerSelected)))
    }

    @Suppress("UNCHECKED_CAST")
    class Factory(
        private val getTroubleshootedReaderArrayByCountryUseCase: GetTroubleshootedReaderArrayByCountryUseCase,
    ) : ViewModelProvider.Factory {
        /**
         * Returns a ReaderSelectionViewModel whatever modelClass is asked for; the generic cast is
         * unchecked, which is why the warning is suppressed on the class.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ReaderSelectionViewModel(
                getTroubleshootedReaderArrayByCountryUseCase,
            ) as T
    }
}
