/*
 * Declares the public contract for a payment-configuration state machine: callers push Action
 * values through action(), and the current State is observed through state. Actions carry user
 * changes, retries, fetch results, connectivity changes and tipping edits. States describe whether
 * configuration is absent, loading from network or cache, waiting, or present. The user-carrying
 * toString overrides print at most the user's UUID and info hash, never the whole UserConfig or
 * the configuration. create is the only construction path shown and wires the given dependencies
 * into PaymentConfigurationManagerImpl.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.feature.cardreader.payment.PaymentConfigurationDebugger
import com.torlatro.sdk.feature.cardreader.payment.offline.OfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.payment.offline.api.OfflinePaymentLimits
import com.torlatro.sdk.feature.cardreader.payment.offline.configuration.OfflineConfigurationStorage
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import java.io.File

public interface PaymentConfigurationManager {
    /**
     * The type is fully qualified because, inside this interface, the simple name State resolves
     * to the nested sealed class below, not to the commons observable type.
     */
    public val state: com.torlatro.sdk.commons.state.State<State>

    public val isOfflineConfigFound: Boolean
    /**
     * Every input reaches the manager through this method as one Action object.
     */
    public fun action(action: Action): Unit

    public val defaultOfflinePaymentLimits: OfflinePaymentLimits?

    public val readerV3OfflineConfiguration: OfflineConfig?

    public sealed class Action {
        public class UserUpdate(public val user: UserConfig) : Action() {

            /**
             * Identifies the user by UUID and info hash instead of dumping the full UserConfig
             * into logs.
             */
            override fun toString(): String = "UserUpdate(user = (${user.userInfo.userUUID}, ${user.userInfoHash}))"
        }

        public class Retry(public val user: UserConfig) : Action() {

            /**
             * Unlike the other user-carrying actions, the user is left out of this string.
             */
            override fun toString(): String = "Retry"
        }

        public object UserLogout : Action() {

            override fun toString(): String = "UserLogout"
        }

        public class RequestFailed(public val user: UserConfig) : Action() {

            override fun toString(): String = "RequestFailed(user = (${user.userInfo.userUUID}, ${user.userInfoHash}))"
        }

        public class ConfigData(
            public val user: UserConfig,
            public val data: PaymentConfiguration,
        ) : Action() {

            /**
             * The configuration payload in data is left out of the string; only the user
             * identifiers are printed.
             */
            override fun toString(): String = "ConfigData(user = (${user.userInfo.userUUID}, ${user.userInfoHash}))"
        }

        /** Try to load from a file but there is no such file */
        public class LoadOfflineNoFound(public val user: UserConfig) : Action() {

            override fun toString(): String = "LoadOfflineNoFound(user = (${user.userInfo.userUUID}, ${user.userInfoHash}))"
        }

        /** There is no internet connection */
        public object IsOffline : Action() {

            override fun toString(): String = "IsOffline"
        }

        /** Establish internet connection */
        public object IsOnline : Action() {

            override fun toString(): String = "IsOnline"
        }

        // The tipping actions are data classes, so unlike the plain classes above they compare by
        // value and get a generated toString that includes their fields.
        public data class EnableTipping(
            val readerModel: ReaderModel,
        ) : Action()

        // Refund tipping is toggled without a reader model, whereas the other tipping edits name
        // the ReaderModel they apply to.
        public object EnableRefundTipping : Action()

        public data class DisableTipping(
            val readerModel: ReaderModel,
        ) : Action()

        public object DisableRefundTipping : Action()

        public data class SelectSettingsTippingStyle(
            val readerModel: ReaderModel,
            val style: GratuityRequestType,
        ) : Action()

        // The style is nullable here, while SelectSettingsTippingStyle requires a non-null style.
        public data class SelectApiTippingStyle(
            val readerModel: ReaderModel,
            val style: GratuityRequestType?,
        ) : Action()

        // Carries the list of tipping percentages for the given reader model.
        public data class UpdateTippingPresets(
            val readerModel: ReaderModel,
            val percentages: List<Int>,
        ) : Action()
    }

    /**
     * Each State subtype is one mutually exclusive status; the ones holding a UserConfig tie that
     * status to a specific user.
     */
    public sealed class State {
        /** No internet connection or an error during request to backend */
        public object Offline : State() {

            override fun toString(): String = "Offline"
        }

        /**
         * Continue to retry request in online mode,
         * we fall back to this state when we receive a network error
         */
        public class WaitingForNetwork(internal val user: UserConfig) : State() {

            /**
             * Here the user is internal, while the other states expose it publicly.
             */
            override fun toString(): String = "WaitingForNetwork(user = (${user.userInfo.userUUID}, ${user.userInfoHash}))"
        }

        /** Storage is empty - we have nothing to use except built-in values */
        public object NoConfiguration : State() {

            override fun toString(): String = "NoConfiguration"
        }

        /** Request is in progress in online mode */
        public class Loading(public val user: UserConfig) : State() {

            override fun toString(): String = "Loading(user = (${user.userInfo.userUUID}, ${user.userInfoHash}))"
        }

        /**
         * Trying to load cached data, when there is no cached data we fall back to request the data in online mode,
         * we also fall back to this from other states when we switch to offline mode.
         */
        public class LoadingOffline(public val user: UserConfig) : State() {

            override fun toString(): String = "LoadingOffline(user = (${user.userInfo.userUUID}, ${user.userInfoHash}))"
        }

        /** We are waiting for an attempt to refetch the data. */
        public class WaitingForRetry(public val user: UserConfig) : State() {

            override fun toString(): String = "WaitingForRetry(user = (${user.userInfo.userUUID}, ${user.userInfoHash}))"
        }

        /**
         * @param configuration payment config
         * @param isOffline true will use the cache
         * @param readerModel the reader model
         */
        public class HasConfiguration(
            public val user: UserConfig,
            public val configuration: PaymentConfiguration,
            internal val isOffline: Boolean,
            public val readerModel: ReaderModel? = null,
            public val isUpdatedByApi: Boolean = false,
        ) : State() {

            /**
             * Prints the offline flag but not the configuration, readerModel or isUpdatedByApi.
             */
            override fun toString(): String = "HasConfiguration(user = (${user.userInfo.userUUID}, ${user.userInfoHash}), offline = $isOffline)"
        }
    }

    public companion object {
        /**
         * The parser is not injected: each call builds a fresh PaymentConfigurationResponseParser,
         * and the analytics reporter is passed on under the name reporter.
         */
        internal fun create(
            appInfo: AppInfo,
            platform: Platform,
            cacheFile: File,
            networkModule: NetworkModule,
            profile: com.torlatro.sdk.commons.state.State<UserConfig?>,
            storage: TippingSettingsStorage,
            paymentConfigurationAnalyticsReporter: PaymentConfigurationAnalyticsReporter,
            debugger: PaymentConfigurationDebugger,
            offlinePaymentManager: OfflinePaymentManager,
            offlineConfigurationStorage: OfflineConfigurationStorage,
            paymentConfigurationManagerDeserializer: PaymentConfigurationManagerDeserializer,
            isUatMode: Boolean,
        ): PaymentConfigurationManager = PaymentConfigurationManagerImpl(
            appInfo = appInfo,
            platform = platform,
            cacheFile = cacheFile,
            networkModule = networkModule,
            profile = profile,
            storage = storage,
            parser = PaymentConfigurationResponseParser.create(),
            reporter = paymentConfigurationAnalyticsReporter,
            debugger = debugger,
            offlinePaymentManager = offlinePaymentManager,
            offlineConfigurationStorage = offlineConfigurationStorage,
            paymentConfigurationManagerDeserializer = paymentConfigurationManagerDeserializer,
            isUatMode = isUatMode,
        )
    }
}
