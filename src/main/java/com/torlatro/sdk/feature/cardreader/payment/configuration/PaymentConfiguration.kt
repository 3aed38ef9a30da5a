/*
 * Holds the per-merchant payment settings (currency, payment method configs, installments,
 * per-reader tipping and offline configs) as an immutable value and writes or reads it as a binary
 * stream. The tipping setters never mutate: each returns this when nothing would change and
 * otherwise builds a new PaymentConfiguration with only gratuityConfigs rewritten, so callers must
 * keep the returned instance. serialize and deserialize must walk the fields in the same order,
 * since the stream carries no field names. On read, most tipping state is rebuilt from
 * TippingSettingsStorage for the given user rather than taken from the stream.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.android.entities.UserInfo
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.HealthMonitorException
import com.torlatro.sdk.feature.cardreader.payment.PaymentMethodConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.util.Currency

/**
 * All lists are taken as given and shared with any copy made by the tipping setters, which pass
 * configs and offlineConfigs through unchanged.
 */
class PaymentConfiguration(
    val currency: Currency,
    internal val configs: List<PaymentMethodConfiguration>,
    internal val accountTypeSelectionEnabled: Boolean,
    internal val installmentConfig: Installments?,
    val gratuityConfigs: List<Gratuity?>,
    internal val offlineConfigs: List<OfflineConfig?>,
) {

    /**
     * Sets the style requested through the API for one reader model; passing null clears it, and a
     * reader with no entry leaves the configuration untouched.
     */
    internal fun selectApiTippingStyle(readerModel: ReaderModel, style: GratuityRequestType?): PaymentConfiguration {
        // Only the first entry for the model is checked, so if the model appears twice a later
        // entry is not used for the no-change test.
        val current = gratuityConfigs.firstOrNull { it?.readerModel == readerModel }
        // Returning this on no change lets callers compare by identity to detect whether anything
        // was updated.
        return if (current == null || current.apiStyle == style) {
            this
        } else {
            PaymentConfiguration(
                currency,
                configs,
                accountTypeSelectionEnabled,
                installmentConfig,
                gratuityConfigs.map {
                    // Every entry for the target model is rewritten, plus any DatecsV1 entry when
                    // the target is DatecsV2; a DatecsV1 target does not touch DatecsV2.
                    if (it?.readerModel == readerModel) {
                        it?.copy(apiStyle = style)
                    } else if (it?.readerModel == ReaderModel.DatecsV1 && readerModel == ReaderModel.DatecsV2) {
                        // Datecs V1 follows changes made for Datecs V2
                        it?.copy(apiStyle = style)
                    } else {
                        it
                    }
                },
                offlineConfigs
            )
        }
    }

    /**
     * Same pattern as selectApiTippingStyle but for the stored settings style, which is non-null
     * here.
     */
    internal fun selectSettingsTippingStyle(readerModel: ReaderModel, style: GratuityRequestType): PaymentConfiguration {
        // If the model has settingStyle Extra and style is Extra with equal fields, current ==
        // style and the same instance comes back.
        val current = gratuityConfigs.firstOrNull { it?.readerModel == readerModel }?.settingStyle
        return if (current == null || current == style) {
            this
        } else {
            PaymentConfiguration(
                currency,
                configs,
                accountTypeSelectionEnabled,
                installmentConfig,
                gratuityConfigs.map {
                    if (it?.readerModel == readerModel) {
                        it?.copy(settingStyle = style)
                    } else if (it?.readerModel == ReaderModel.DatecsV1 && readerModel == ReaderModel.DatecsV2) {
                        // Datecs V1 follows changes made for Datecs V2
                        it?.copy(settingStyle = style)
                    } else {
                        it
                    }
                },
                offlineConfigs
            )
        }
    }

    /**
     * Replaces the percentage options only when the reader's current settings style is Percent;
     * for Extra or Total the cast yields null and nothing changes.
     */
    internal fun updateTippingPresets(readerModel: ReaderModel, percentOptions: List<Int>): PaymentConfiguration {
        val currentPercentage = gratuityConfigs.firstOrNull { it?.readerModel == readerModel }
            ?.settingStyle as? GratuityRequestType.Percent

        // Example: current options [10, 15, 20] and percentOptions [10, 15, 20] return this, while
        // [5, 10, 15] builds a new configuration.
        return if (currentPercentage == null || currentPercentage.options == percentOptions) {
            this
        } else {
            PaymentConfiguration(
                currency,
                configs,
                accountTypeSelectionEnabled,
                installmentConfig,
                gratuityConfigs.map {
                    if (it?.readerModel == readerModel) {
                        // minPAVersion and allowCents are carried over from the current Percent
                        // style, so only the option list changes; customPercentages is set to the
                        // same list.
                        val newStyle = GratuityRequestType.Percent(percentOptions, currentPercentage.minPAVersion, currentPercentage.allowCents)
                        it?.copy(
                            settingStyle = newStyle,
                            customPercentages = percentOptions
                        )
                    } else {
                        it
                    }
                },
                offlineConfigs
            )
        }
    }

    /**
     * Turns tipping on for one reader model; a model with no entry (isEnabled null) is treated as
     * nothing to do.
     */
    internal fun enableTipping(readerModel: ReaderModel): PaymentConfiguration {
        val isEnabled = gratuityConfigs.firstOrNull { it?.readerModel == readerModel }?.isEnabled
        // Example: isEnabled false proceeds to rebuild; true or null returns this.
        return if (isEnabled == null || isEnabled) {
            // Undefined or already enabled
            this
        } else {
            PaymentConfiguration(
                currency,
                configs,
                accountTypeSelectionEnabled,
                installmentConfig,
                gratuityConfigs.map {
                    if (it?.readerModel == readerModel) {
                        it?.copy(
                            isEnabled = true
                        )
                    } else if (it?.readerModel == ReaderModel.DatecsV1 && readerModel == ReaderModel.DatecsV2) {
                        // Datecs V1 follows changes made for Datecs V2
                        it?.copy(
                            isEnabled = true
                        )
                    } else {
                        it
                    }
                },
                offlineConfigs
            )

        }
    }

    /**
     * Mirror of enableTipping; a rebuild only happens when the first entry for the model is
     * currently enabled.
     */
    internal fun disableTipping(readerModel: ReaderModel): PaymentConfiguration {
        val isEnabled = gratuityConfigs.firstOrNull { it?.readerModel == readerModel }?.isEnabled
        return if (isEnabled == null || !isEnabled) {
            // Undefined or already disabled
            this
        } else {
            PaymentConfiguration(
                currency,
                configs,
                accountTypeSelectionEnabled,
                installmentConfig,
                gratuityConfigs.map {
                    if (it?.readerModel == readerModel) {
                        it?.copy(
                            isEnabled = false
                        )
                    } else if (it?.readerModel == ReaderModel.DatecsV1 && readerModel == ReaderModel.DatecsV2) {
                        // Datecs V1 follows changes made for Datecs V2
                        it?.copy(
                            isEnabled = false
                        )
                    } else {
                        it
                    }
                },
                offlineConfigs
            )

        }
    }

    /**
     * Applies to every reader at once, not to one model.
     */
    internal fun enableRefundTipping(): PaymentConfiguration {
        // On an empty list all() is true, so nothing is built; a single null entry makes all()
        // false and forces a rebuild in which that entry stays null.
        return if (gratuityConfigs.all { it?.isRefundEnabled == true }) {
            // Undefined or already enabled
            this
        } else {
            PaymentConfiguration(
                currency,
                configs,
                accountTypeSelectionEnabled,
                installmentConfig,
                gratuityConfigs.map {
                    it?.copy(
                        isRefundEnabled = true
                    )
                },
                offlineConfigs
            )
        }
    }

    /**
     * Rebuilds only when some non-null entry has refund tipping on; an empty list or all-null list
     * returns this.
     */
    internal fun disableRefundTipping(): PaymentConfiguration {
        return if (gratuityConfigs.any { it?.isRefundEnabled == true }) {
            // At least one config has refund tipping enabled
            PaymentConfiguration(
                currency,
                configs,
                accountTypeSelectionEnabled,
                installmentConfig,
                gratuityConfigs.map {
                    it?.copy(
                        isRefundEnabled = false
                    )
                },
                offlineConfigs
            )
        } else {
            this
        }
    }

    /**
     * Write order is currency, method configs, account-type flag, optional installments, gratuity
     * list, offline list; deserialize reads in exactly this order.
     */
    fun serialize(out: DataOutputStream) {
        // writeUTF stores a length-prefixed modified UTF-8 string, which readUTF on the other side
        // expects.
        out.writeUTF(currency.currencyCode)
        out.writeInt(configs.size)
        configs.forEach {
            it.serialize(out)
        }

        out.writeBoolean(accountTypeSelectionEnabled)

        // A presence flag precedes the optional installments so the reader knows whether to call
        // Installments.deserialize.
        if (installmentConfig != null) {
            out.writeBoolean(true)
            installmentConfig.serialize(out)
        } else {
            out.writeBoolean(false)
        }

        // Only the readers that have one are written, so the count read back matches.
        out.writeInt(gratuityConfigs.count { it != null })
        // Null entries write nothing, matching the non-null count written just before.
        gratuityConfigs.forEach {
            it?.serialize(out)
        }

        // Same count-then-items layout as the gratuity list.
        out.writeInt(offlineConfigs.count { it != null })
        offlineConfigs.forEach {
            it?.serialize(out)
        }
    }

    companion object {
        /**
         * Needs the user and tipping storage because gratuity entries pull their user-chosen
         * settings from storage during the read.
         */
        fun deserialize(inp: DataInputStream, user: UserInfo, tippingSettingsStorage: TippingSettingsStorage): PaymentConfiguration {
            val currencyCode = inp.readUTF()
            // Currency.getInstance throws IllegalArgumentException for an unknown ISO code; it is
            // logged with a health-monitor exception and rethrown as IOException so callers handle
            // one failure type.
            val currency = try {
                Currency.getInstance(currencyCode)
            } catch (e: IllegalArgumentException) {
                val message = "Failed to parse currency $currencyCode"
                Log.paymentConfiguration.e(message,
                        HealthMonitorException("payment-config-deserialize", message, e))
                throw IOException(e)
            }
            // List(size) runs its initializer in index order, so each element is read sequentially
            // from the stream.
            val configs = List(inp.readInt()) { PaymentMethodConfiguration.deserialize(inp) }
            val requestAccountType = inp.readBoolean()
            // Reads the presence flag first; false means no installments payload follows.
            val installmentsConfig =
                if (inp.readBoolean()) Installments.deserialize(inp)
                else null

            // Every entry read here is non-null, so a written list with nulls comes back shorter
            // and without nulls.
            val gratuityConfigs = List(inp.readInt()) { Gratuity.deserialize(inp, user, tippingSettingsStorage) }
            val offlineConfigs = List(inp.readInt()) { OfflineConfig.deserialize(inp) }
            return PaymentConfiguration(currency, configs, requestAccountType, installmentsConfig, gratuityConfigs, offlineConfigs)
        }
    }

    /**
     * minimum and the option counts are stored as-is; no range checks are made here.
     */
    class Installments(val minimum: Long, val options: IntArray) {

        /**
         * Layout is minimum as a long, then the option count, then each option as an int.
         */
        fun serialize(out: DataOutputStream) {
            out.writeLong(minimum)
            out.writeInt(options.size)
            options.forEach {
                out.writeInt(it)
            }
        }

        companion object {
            fun deserialize(inp: DataInputStream): Installments {
                val minimum = inp.readLong()
                val options =
                    IntArray(inp.readInt()) {
                        inp.readInt()
                    }
                return Installments(minimum, options)
            }
        }

    }

    /**
     * Combines server-provided availability and allowed styles with the user's stored choices for
     * one reader model.
     */
    data class Gratuity(
        val readerModel: ReaderModel,
        val apiStyle: GratuityRequestType? = null,
        val settingStyle: GratuityRequestType,
        val customPercentages: List<Int>?,
        val availableStyles: List<GratuityRequestType>,
        val isAvailable: Boolean,
        val isEnabled: Boolean,
        val isRefundAvailable: Boolean,
        val isRefundEnabled: Boolean,
        val maxPercentage: Int,
        @Deprecated("Use allowCents of the GratuityRequestType")
        val allowCents: Boolean,
    ) {

        /**
         * Only isAvailable, readerModel, availableStyles, maxPercentage and allowCents are
         * written; apiStyle, settingStyle, customPercentages and the enabled flags are rebuilt
         * from storage on read, and apiStyle comes back null.
         */
        fun serialize(out: DataOutputStream) {
            out.writeBoolean(isAvailable)
            out.writeInt(readerModel.serialize())
            out.writeInt(availableStyles.size)
            // Each style is written as a type tag followed by its payload; Percent adds its option
            // count and options before the shared minPAVersion and allowCents.
            availableStyles.forEach { gratuityRequestType ->
                when (gratuityRequestType) {
                    is GratuityRequestType.Extra -> {
                        out.writeInt(TYPE_EXTRA)
                        out.writeUTF(gratuityRequestType.minPAVersion)
                        out.writeBoolean(gratuityRequestType.allowCents)
                    }
                    is GratuityRequestType.Total -> {
                        out.writeInt(TYPE_TOTAL)
                        out.writeUTF(gratuityRequestType.minPAVersion)
                        out.writeBoolean(gratuityRequestType.allowCents)
                    }
                    is GratuityRequestType.Percent -> {
                        out.writeInt(TYPE_PERCENT)
                        out.writeInt(gratuityRequestType.options.size)
                        gratuityRequestType.options.forEach {
                            out.writeInt(it)
                        }
                        out.writeUTF(gratuityRequestType.minPAVersion)
                        out.writeBoolean(gratuityRequestType.allowCents)
                    }
                }
            }
            out.writeInt(maxPercentage)
            out.writeBoolean(allowCents)
        }

        companion object {
            /**
             * These tags are both the stream tags for styles and the codes that
             * toGratuityRequestType expects from storage.
             */
            const val TYPE_EXTRA = 1
            const val TYPE_TOTAL = 2
            const val TYPE_PERCENT = 3

            /**
             * Reads the written fields first, then consults storage keyed by reader model and user
             * UUID for the user's choices.
             */
            fun deserialize(inp: DataInputStream, user: UserInfo, tippingSettingsStorage: TippingSettingsStorage): Gratuity {
                val isAvailable = inp.readBoolean()
                val readerModelCode = inp.readInt()
                // An unknown reader model code aborts the whole read with IOException.
                val readerModel = ReaderModel.deserialize(readerModelCode) ?: throw IOException("Unknown reader model $readerModelCode")
                val availableStylesCount = inp.readInt()
                val availableStyles = ArrayList<GratuityRequestType>()
                repeat(availableStylesCount) {
                    val gratuityType = inp.readInt()
                    // Named arguments are evaluated in the order written, so minPAVersion is read
                    // before allowCents, matching serialize.
                    val gratuityRequestType = when (gratuityType) {
                        TYPE_EXTRA -> GratuityRequestType.Extra(
                            minPAVersion = inp.readUTF(),
                            allowCents = inp.readBoolean()
                        )
                        TYPE_TOTAL -> GratuityRequestType.Total(
                            minPAVersion = inp.readUTF(),
                            allowCents = inp.readBoolean()
                        )
                        // Example: a Percent style with options [10, 15] is read as tag 3, count
                        // 2, 10, 15, then its version string and cents flag.
                        TYPE_PERCENT -> {
                            val optionsCount = inp.readInt()
                            val options = ArrayList<Int>()
                            repeat(optionsCount) {
                                options.add(inp.readInt())
                            }
                            GratuityRequestType.Percent(
                                options = options,
                                minPAVersion = inp.readUTF(),
                                allowCents = inp.readBoolean()
                            )
                        }
                        else -> throw IOException("Unknown gratuityRequestType $gratuityType")
                    }
                    availableStyles.add(gratuityRequestType)
                }
                val maxPercentage = inp.readInt()
                val setAllowCents = inp.readBoolean()

                // Missing stored percentages become an empty list rather than null.
                val percentages = tippingSettingsStorage.getTippingPercentages(readerModel, user.userUUID, defaultPercentages = null).orEmpty()
                // The stored style code is matched against the available styles; a Percent result
                // takes the stored percentages, not the server option list.
                val gratuityRequestType = tippingSettingsStorage.getTippingStyle(readerModel, user.userUUID).toGratuityRequestType(
                    defaultTippingPercentages = percentages,
                    availableStyles = availableStyles
                )
                val customPercentage = tippingSettingsStorage.getCustomPercentages(readerModel, user.userUUID)
                val isTippingEnabled = tippingSettingsStorage.isTippingEnabled(readerModel, user.userUUID)
                // Refund tipping is available only when the user's beta features contain exactly
                // this string.
                val isRefundTippingAvailable = user.betaFeatures.any { it == "isRefundTippingEnabled" }
                val isRefundTippingEnabled = tippingSettingsStorage.isRefundTippingEnabled(user.userUUID)
                // apiStyle is left at its default null.
                return Gratuity(
                    readerModel = readerModel,
                    settingStyle = gratuityRequestType,
                    customPercentages = customPercentage,
                    availableStyles = availableStyles,
                    isAvailable = isAvailable,
                    isEnabled = isTippingEnabled,
                    isRefundAvailable = isRefundTippingAvailable,
                    isRefundEnabled = isRefundTippingEnabled,
                    maxPercentage = maxPercentage,
                    allowCents = setAllowCents
                )
            }

            /**
             * Maps a stored style code to a full style, borrowing minPAVersion and allowCents from
             * the matching available style.
             */
            private fun Int.toGratuityRequestType(
                defaultTippingPercentages: List<Int>,
                availableStyles: List<GratuityRequestType>
            ): GratuityRequestType {
                // Example: code 2 with availableStyles [Extra, Total] picks the Total entry.
                val style = when (this) {
                    TYPE_EXTRA -> availableStyles.firstOrNull { it is GratuityRequestType.Extra }
                    TYPE_TOTAL -> availableStyles.firstOrNull { it is GratuityRequestType.Total }
                    TYPE_PERCENT -> availableStyles.firstOrNull { it is GratuityRequestType.Percent }
                    else -> throw IOException("Unknown gratuity type $this")
                }

                // A stored style that is not among the available styles yields null here and turns
                // into an IOException.
                val minimumPAVersion = style?.minPAVersion ?: throw IOException("Minimum PA version can't be null with, style: $this")
                val allowCents = style.allowCents ?: throw IOException("ALLOW_CENTS can't be null with, style: $this")

                // Any code other than Extra or Total reaching this point must be TYPE_PERCENT,
                // because other codes already threw above.
                return when (this) {
                    TYPE_EXTRA -> GratuityRequestType.Extra(minimumPAVersion, allowCents)
                    TYPE_TOTAL -> GratuityRequestType.Total(minimumPAVersion, allowCents)
                    else -> GratuityRequestType.Percent(defaultTippingPercentages, minimumPAVersion, allowCents)
                }
            }
        }

        /**
         * Lists all fields by name in declaration order.
         */
        override fun toString(): String {
            return "Gratuity(" +
                    "readerModel=$readerModel, " +
                    "apiStyle=$apiStyle, " +
                    "settingStyle=$settingStyle, " +
                    "customPercentages=$customPercentages, " +
                    "availableStyles=$availableStyles, " +
                    "isAvailable=$isAvailable, " +
                    "isEnabled=$isEnabled, " +
                    "isRefundAvailable=$isRefundAvailable, " +
                    "isRefundEnabled=$isRefundEnabled, " +
                    "maxPercentage=$maxPercentage, " +
                    "allowCents=$allowCents)"
        }

        /**
         * Compares all eleven constructor fields; list fields compare by content.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Gratuity) return false

            if (readerModel != other.readerModel) return false
            if (apiStyle != other.apiStyle) return false
            if (settingStyle != other.settingStyle) return false
            if (customPercentages != other.customPercentages) return false
            if (availableStyles != other.availableStyles) return false
            if (isAvailable != other.isAvailable) return false
            if (isEnabled != other.isEnabled) return false
            if (isRefundAvailable != other.isRefundAvailable) return false
            if (isRefundEnabled != other.isRefundEnabled) return false
            if (maxPercentage != other.maxPercentage) return false
            return allowCents == other.allowCents
        }

        /**
         * Combines the same eleven fields as equals with multiplier 31, counting null as 0 and
         * booleans as 1 or 0, so equal values always hash alike.
         */
        override fun hashCode(): Int {
            var result = readerModel.hashCode()
            result = 31 * result + (apiStyle?.hashCode() ?: 0)
            result = 31 * result + settingStyle.hashCode()
            result = 31 * result + (customPercentages?.hashCode() ?: 0)
            result = 31 * result + availableStyles.hashCode()
            result = 31 * result + (if (isAvailable) 1 else 0)
            result = 31 * result + (if (isEnabled) 1 else 0)
            result = 31 * result + (if (isRefundAvailable) 1 else 0)
            result = 31 * result + (if (isRefundEnabled) 1 else 0)
            result = 31 * result + maxPercentage
            result = 31 * result + (if (allowCents) 1 else 0)
            return result
        }
    }

}
