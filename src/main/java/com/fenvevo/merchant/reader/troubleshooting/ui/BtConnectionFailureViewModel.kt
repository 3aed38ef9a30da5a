/*
 * Turns a troubleshot reader and a tablet flag into one screen state for a Bluetooth connection
 * failure, and builds a support page address when the user asks for help. The view calls init
 * first, which posts a state built from a reader-type image mapping and two use cases.
 * onSupportClicked later posts an event carrying the full URL. The view observes both outputs
 * through read-only LiveData, and the nested Factory builds the view model from the same four
 * dependencies.
 */
package com.fenvevo.merchant.reader.troubleshooting.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fenvevo.base.common.config.ConfigProvider
import com.fenvevo.base.common.util.Event
import com.fenvevo.merchant.reader.R
import com.fenvevo.merchant.reader.models.Reader
import com.fenvevo.merchant.reader.troubleshooting.model.TroubleshootedReader
import com.fenvevo.merchant.reader.usecase.GetBaseSupportUrlByCountryUseCase
import com.fenvevo.merchant.reader.usecase.GetMobileDeviceTypeUseCase
import com.fenvevo.merchant.reader.usecase.GetReaderMarketingNameUseCase
import javax.inject.Inject

class BtConnectionFailureViewModel @Inject constructor(
    private val configProvider: ConfigProvider,
    private val getReaderMarketingNameUseCase: GetReaderMarketingNameUseCase,
    private val getMobileDeviceTypeUseCase: GetMobileDeviceTypeUseCase,
    private val getBaseSupportUrlByCountryUseCase: GetBaseSupportUrlByCountryUseCase,
) : ViewModel() {

    /**
     * Emits the support page URL wrapped in an Event each time support is clicked; only the
     * read-only LiveData below is exposed to the view.
     */
    private val _openSupportPageEvent: MutableLiveData<Event<String>> = MutableLiveData()
    val openSupportPageEvent: LiveData<Event<String>> = _openSupportPageEvent

    /**
     * Stays empty until init runs; postValue delivers on the main thread later, so the value
     * posted in init is not readable synchronously right after the call.
     */
    private val _uiState: MutableLiveData<BtConnectionFailureUiState> = MutableLiveData()
    val uiState: LiveData<BtConnectionFailureUiState> = _uiState

    fun init(
        troubleshootedReader: TroubleshootedReader,
        isTablet: Boolean
    ) {
        _uiState.postValue(getUIState(troubleshootedReader, isTablet))
    }

    private fun getUIState(
        troubleshootedReader: TroubleshootedReader,
        isTablet: Boolean
    ): BtConnectionFailureUiState {
        // The when is an expression with no else branch, so every reader type must map to an
        // image, and a new type will not compile until it is added here.
        val readerImageResId = when (troubleshootedReader.readerType) {
            Reader.Type.SOLO -> R.drawable.sumup_troubleshooting_not_found_solo
            Reader.Type.THREE_G -> R.drawable.sumup_troubleshooting_not_found_three_g
            Reader.Type.AIR -> R.drawable.sumup_troubleshooting_not_found_air
            Reader.Type.PIN_PLUS,
            Reader.Type.PIN_PLUS_LITE,
            Reader.Type.AIR_LITE,
            Reader.Type.PIN_PLUS_CLESS,
            Reader.Type.SOLO_UL -> R.drawable.sumup_troubleshooting_not_found_solo_lite
        }

        // Title and description are the same for every reader; only the image, device type and
        // marketing name vary.
        return BtConnectionFailureUiState(
            BtConnectionFailureUiModel(
                title = R.string.sumup_bt_connection_failure_title,
                description = R.string.sumup_bt_connection_failure_description,
                readerImg = readerImageResId
            ),
            deviceType = getMobileDeviceTypeUseCase(isTablet),
            readerMarketingName = getReaderMarketingNameUseCase(troubleshootedReader.readerType)
        )
    }

    fun onSupportClicked() {
        val baseSupportUrl = getBaseSupportUrlByCountryUseCase()
        // The base URL and the chosen path are joined as they are; the path starts with a slash,
        // so a base that ends in one yields a double slash.
        val supportLink = if (configProvider.isRegisterApp) {
            "/18RWV1d8rq6lcSverfe0CQ"
        } else {
            "/2Zhi4G9QqmfnsJ25U8GftR"
        }
        val supportPageUrl = "$baseSupportUrl$supportLink"
        _openSupportPageEvent.postValue(Event(supportPageUrl))
    }

    class Factory(
        private val configProvider: ConfigProvider,
        private val getReaderMarketingNameUseCase: GetReaderMarketingNameUseCase,
        private val getMobileDeviceTypeUseCase: GetMobileDeviceTypeUseCase,
        private val getBaseSupportUrlByCountryUseCase: GetBaseSupportUrlByCountryUseCase,
    ) : ViewModelProvider.Factory {
        /**
         * create ignores modelClass and always returns this view model, so the unchecked cast
         * holds only when this class is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return BtConnectionFailureViewModel(
                configProvider,
                getReaderMarketingNameUseCase,
                getMobileDeviceTypeUseCase,
                getBaseSupportUrlByCountryUseCase
            ) as T
        }
    }
}
