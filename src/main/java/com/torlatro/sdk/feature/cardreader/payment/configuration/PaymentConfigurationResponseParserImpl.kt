/*
 * Turns a payment configuration JSON string into a PaymentConfigurationResponse. parse reads
 * RESPONSE_CODE from the root, takes the optional PAYLOAD object and hands it to three private
 * helpers for installments, per-reader settings and offline timing. Each helper returns null or an
 * empty map when payload is null. Absent optional sections mostly yield null, but required keys
 * read with get* throw JSONException, which parse rethrows as IOException, so callers see one
 * exception type for malformed input.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationResponse.GratuityConfiguration
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationResponse.GratuityStyle
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationResponse.InstallmentsConfiguration
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationResponse.OfflineApprovePolicy
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationResponse.OfflineConfiguration
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationResponse.OfflineStoragePolicy
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationResponse.ReaderOfflineConfiguration
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationResponse.ReaderPaymentConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import java.io.IOException

internal class PaymentConfigurationResponseParserImpl : PaymentConfigurationResponseParser {

    /**
     * Returns null unless PAYLOAD has a non-null OFFLINE object with all three timing keys present
     * and non-null; isNull is true both for absent keys and for JSON null.
     */
    private fun parseCacheControlConfiguration(payload: JSONObject?): OfflineConfiguration? = payload
        ?.takeIf { !it.isNull("OFFLINE") }
        ?.getJSONObject("OFFLINE")
        ?.takeIf {
            !it.isNull("MAX_OFFLINE_SECONDS") &&
                !it.isNull("MAX_LAST_CONFIG_SECONDS") &&
                !it.isNull("RETENTION_SECONDS")
        }
        ?.run {
            // Values are passed by position, so these locals must line up with cacheTTL, maxTime
            // and retentionTime; getLong throws JSONException for a non-numeric value.
            val timeOfLastConfig = getLong("MAX_LAST_CONFIG_SECONDS")
            val maxOfflineSeconds = getLong("MAX_OFFLINE_SECONDS")
            val retentionSeconds = getLong("RETENTION_SECONDS")
            OfflineConfiguration(
                timeOfLastConfig,
                maxOfflineSeconds,
                retentionSeconds
            )
        }

    private fun parseInstallmentsConfiguration(payload: JSONObject?): InstallmentsConfiguration? {
        // Installments are off (null) unless both MIN_AMOUNT and OPTIONS are present; an empty
        // OPTIONS array still yields a configuration with no options.
        if (payload == null || payload.isNull("INSTALLMENT_CONFIG")) return null
        val config = payload.getJSONObject("INSTALLMENT_CONFIG")
        if (config.isNull("MIN_AMOUNT") || config.isNull("OPTIONS")) return null
        val jsonArray = config.getJSONArray("OPTIONS")
        val options = mutableListOf<Int>()
        for (i in 0 until jsonArray.length()) {
            // getInt throws on a non-numeric entry, which fails the whole parse; e.g. OPTIONS [3,
            // 6, 12] with MIN_AMOUNT 5000 gives options {3, 6, 12} and minAmount 5000.
            options.add(jsonArray.getInt(i))
        }
        return InstallmentsConfiguration(
            options.toIntArray(),
            config.getInt("MIN_AMOUNT")
        )
    }

    /**
     * Builds one ReaderPaymentConfiguration per PAYLOAD key that contains DATECS_DEVICE and that
     * toReaderModel maps to a model; other keys are ignored, and a null payload gives an empty
     * map. If two keys map to the same model, the one visited later in key iteration wins, because
     * put overwrites.
     */
    private fun parseReadersPaymentConfiguration(payloadObject: JSONObject?): Map<ReaderModel, ReaderPaymentConfiguration> =
        buildMap {
            payloadObject?.run {
                keys().forEach { key ->
                    if (key.contains("DATECS_DEVICE")) {
                        val readerModel = key.toReaderModel() ?: return@forEach
                        val model = getJSONObject(key)
                        // GRATUITY is required on every matched reader entry: when it is missing,
                        // getJSONObject throws and the whole response fails to parse.
                        val gratuityObject = model.getJSONObject("GRATUITY")
                        // If any of these four keys is absent or null, gratuity is off for this
                        // reader (null config); AVAILABLE is not part of this check, so a missing
                        // AVAILABLE fails the parse instead.
                        val gratuityConfiguration = if (
                            gratuityObject.isNull("TYPE") ||
                            gratuityObject.isNull("TYPES") ||
                            gratuityObject.isNull("MIN_PA_VERSION") ||
                            gratuityObject.isNull("CURRENCY_EXPONENT")
                        ) {
                            null
                        } else {
                            val available = gratuityObject.getBoolean("AVAILABLE")
                            val defaultType = gratuityObject.getString("TYPE")
                            val currencyExponent = gratuityObject.getString("CURRENCY_EXPONENT")
                            val typesArray = gratuityObject.getJSONArray("TYPES")
                            val styles = buildList {
                                for (type in 0 until typesArray.length()) {
                                    val typeObject = typesArray.getJSONObject(type)
                                    val style = typeObject.getString("TYPE")
                                    val minVersion = typeObject.getString("MIN_PA_VERSION")
                                    val allowCents = typeObject.getBoolean("ALLOW_CENTS")
                                    // Only the PERCENTAGE style carries PREDEFINED_PERCENTAGES,
                                    // and for that style the array is required; other styles get
                                    // null percentages. E.g. [10, 15, 20] becomes a list of those
                                    // three ints in the same order.
                                    val percentages = if (style == "PERCENTAGE") {
                                        val percentagesArray =
                                            typeObject.getJSONArray("PREDEFINED_PERCENTAGES")
                                        val percentagesArrayLength = percentagesArray.length()
                                        val temp = ArrayList<Int>(percentagesArrayLength)
                                        for (i in 0 until percentagesArrayLength) {
                                            temp.add(percentagesArray.getInt(i))
                                        }
                                        temp
                                    } else null
                                    add(
                                        GratuityStyle(
                                            style,
                                            allowCents,
                                            percentages,
                                            minVersion
                                        )
                                    )
                                }
                            }
                            GratuityConfiguration(
                                available,
                                defaultType,
                                styles,
                                currencyExponent
                            )
                        }
                        // Unlike gratuity, offline settings are read with opt* calls, so absent or
                        // mistyped fields fall back to false, 0, the empty string or an empty list
                        // instead of failing; only a missing OFFLINE object yields null.
                        val readerOfflineConfiguration = run {
                            val offlineConfigObject = model.optJSONObject("OFFLINE") ?: return@run null
                            val available = offlineConfigObject.optBoolean("AVAILABLE")
                            val storagePolicy = offlineConfigObject.optJSONObject("STORAGE_POLICY")?.let { policy ->
                                OfflineStoragePolicy(
                                    countLimit = policy.optInt("COUNT_LIMIT", 0),
                                    amountLimit = policy.optLong("AMOUNT_LIMIT", 0L),
                                )
                            }

                            val approvePolicy = offlineConfigObject.optJSONObject("APPROVE_POLICY")?.let { policy ->
                                val entryModes = policy.optJSONArray("CARD_ENTRY_MODES")
                                val disabledAids = policy.optJSONArray("DISALLOWED_AID")
                                OfflineApprovePolicy(
                                    amountMin = policy.optLong("AMOUNT_MIN", 0L),
                                    amountMax = policy.optLong("AMOUNT_MAX", 0L),
                                    tvrMask = policy.optString("TVR_MASK", ""),
                                    tsiMask = policy.optString("TSI_MASK", ""),
                                    entryModes = entryModes?.let {buildList { repeat(entryModes.length()) { add(entryModes.getString(it)) } }} ?: emptyList(),
                                    disallowedAids = disabledAids?.let {buildList { repeat(disabledAids.length()) { add(disabledAids.getString(it)) } }} ?: emptyList(),
                                    unexpiredApplication = policy.optBoolean("UNEXPIRED_APPLICATION", false)
                                )
                            }
                            ReaderOfflineConfiguration(available, storagePolicy, approvePolicy)
                        }

                        put(
                            readerModel,
                            ReaderPaymentConfiguration(
                                gratuityConfiguration,
                                readerOfflineConfiguration
                            )
                        )
                    }
                }
            }
        }

    /**
     * A top-level value that is not an object, or an object without RESPONSE_CODE, is rejected
     * with IOException before any payload parsing; the response code value itself is not checked
     * here.
     */
    override fun parse(json: String): PaymentConfigurationResponse = try {
        val jsonObject = JSONTokener(json).nextValue()
            .let { it as? JSONObject }
            ?: throw IOException("Invalid response [$json]")
        if (!jsonObject.has("RESPONSE_CODE")) {
            throw IOException("RESPONSE_CODE field is missed")
        }
        val code = jsonObject.getInt("RESPONSE_CODE")
        // optJSONObject returns null when PAYLOAD is absent or is not an object, which gives false
        // account type selection, no installments, an empty reader map and no offline
        // configuration.
        val payload = jsonObject.optJSONObject("PAYLOAD")
        val isAccountTypeSelectionEnabled = payload != null
                && payload.has("ACCOUNT_TYPE_SELECTION")
                && payload.getBoolean("ACCOUNT_TYPE_SELECTION")
        val installments = parseInstallmentsConfiguration(payload)
        val readersConfigurations = parseReadersPaymentConfiguration(payload)
        val offlineConfiguration = parseCacheControlConfiguration(payload)
        PaymentConfigurationResponse(
            code,
            isAccountTypeSelectionEnabled,
            readersConfigurations,
            installments,
            offlineConfiguration
        )
    } catch (e: JSONException) {
        // The original JSONException is kept as the cause; IOExceptions thrown inside the try pass
        // through unchanged because they are not JSONExceptions.
        throw IOException("Syntax error", e)
    }
}
