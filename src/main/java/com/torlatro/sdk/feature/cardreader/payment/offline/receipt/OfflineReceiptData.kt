package com.torlatro.sdk.feature.cardreader.payment.offline.receipt

import com.torlatro.sdk.feature.cardreader.payment.configuration.OfflineConfig

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import okio.ByteString.Companion.decodeHex

/**
 * Two-digit year pattern. The century is set by set2DigitYearStart in verifyApplicationExpired.
 */
private const val APPLICATION_EXPIRATION_DATE_FORMAT = "yyMMdd"

/**
 * An offline payment receipt data.
 *
 * In offline mode, no information can be obtained from the server, information needs to be obtained from the EMV kernel.
 */
data class OfflineReceiptData(
    /**
     * Identifies the payment entry mode.
     * Stands for `Card Entry Method`/`Payment Entry Mode`.
     */
    val cem: PaymentEntryMode? = null,

    /**
     * Identifies the cardholder verification method (`CVM`).
     */
    val cvm: CardVerificationMethod? = null,

    /**
     * Stands for card type. e.g. Visa, Master
     */
    val cardType: String? = null,

    /**
     * Name of the card application.
     */
    val applicationName: String? = null,

    /**
     * AID tag name.
     */
    val aid: String? = null,

    /**
     * Transaction status information. Represented as hex string. One or more bits are set to `1` indicates the operation has been completed.
     * The Transaction Status Information (`TSI`) is the result code for each sub-operation.
     * It shows which part of the transaction has been completed successfully.
     */
    val tsi: String? = null,

    /**
     * Transaction verification result. Represented as hex string.
     * One or more bits are set to `1` indicates an error occurred in the processing of the transaction.
     * The `Terminal Verification Results` (`TVR`) is a result code for the verification. The verification
     * are performed in card holder verification, risk management and terminal action analysis.
     */
    val tvr: String? = null,

    /**
     * Masked card number.
     */
    val maskPan: String? = null,

    /**
     * Unique number for this payment.
     */
    var referenceNumber: String? = null,

    /**
     * Stands for `Application Expiration Date`.
     *
     * A String `yyMMdd` representation of the application expiry date.
     */
    val aed: String? = null
) {

    /**
     * Card entry method of the payment.
     */
    enum class PaymentEntryMode(val mode: String) {
        /**
         * Stands for `EMV Contact - Chip`.
         */
        CHIP("EMV"),

        /**
         * Stands for `EMV RF Contactless`.
         */
        CONTACTLESS("CONTACTLESS_EMV"),

        /**
         * Stands for `MSR`.
         */
        SWIPE("MAGSTRIPE");

        /**
         * The payload's cardEntry field carries this string, not the constant name.
         */
        override fun toString() = mode
    }

    /**
     * Predefined values for the card holder verification method (`CVM`) field.
     */
    enum class CardVerificationMethod(val method: String) {
        /**
         * Offline PIN verification.
         */
        OFFLINE_PIN("PIN"),

        /**
         * Online PIN verification.
         */
        ONLINE_PIN("PIN"),

        /**
         * The cardholder will sign their name or initials.
         */
        SIGNATURE("Signature"),

        /**
         * Verification is done on-device, no card holder verification will be required.
         */
        ON_DEVICE("OnDevice"),

        /**
         * No cardholder verification.
         */
        NO_CVM("None");

        /**
         * OFFLINE_PIN and ONLINE_PIN both render as "PIN", so the payload's cvm string cannot tell
         * them apart.
         */
        override fun toString() = method
    }

    /**
     * Zeroes the time-of-day fields so that comparisons between calendars are by day only.
     */
    private fun clearTime(calendar: Calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
    }

    /**
     * Verify an `AID`.
     *
     * @param disallowedAids forbidden `AID`s
     * @return `True` if the [aid] is set and contains none of the disallowed AIDs
     */
    fun verifyAid(disallowedAids: List<String>): Boolean {
        // A null or blank aid fails regardless of the list. A set aid with an empty list passes.
        val currentAid = aid.takeUnless { it.isNullOrBlank() } ?: return false
        // Substring match, not equality: a disallowed "A0" rejects an aid of "A0000001".
        return disallowedAids.all { disallowedAid -> !currentAid.contains(disallowedAid) }
    }

    /**
     * Verify an expiry date.
     *
     * @param unexpiredApplication payment method must be unexpired
     * @return `True` if no unexpired application is required, or the application is unexpired.
     */
    fun verifyApplicationExpired(unexpiredApplication: Boolean): Boolean {
        if (!unexpiredApplication) {
            return true
        }

        // Any aed value not exactly six characters long fails before parsing.
        if (aed == null || aed.length != 6) {
            return false
        }

        return try {
            val currentCal = Calendar.getInstance()
            clearTime(currentCal)

            val sdf = SimpleDateFormat(APPLICATION_EXPIRATION_DATE_FORMAT, Locale.getDefault())
            val cal = Calendar.getInstance()
            // Calls set(year, month, date), giving January 1 of year 2000, so two-digit years
            // resolve within the century starting at 2000.
            cal[2000, 0] = 1

            sdf.set2DigitYearStart(cal.time)

            val expiredCal = Calendar.getInstance()
            expiredCal.time = sdf.parse(aed) as Date
            // The expiry time is cleared the same way as the current time, so the comparison works
            // by day.
            clearTime(expiredCal)

            // The application still passes on the expiry day itself and fails from the following
            // day.
            currentCal.timeInMillis <= expiredCal.timeInMillis
        } catch (ignored: Exception) {
            // Any parse failure counts as expired.
            false
        }
    }

    /**
     * Verify `Card Entry Method` / `Payment Entry Mode`.
     *
     * @param approveEntryModes allowed entry modes
     * @return `True` if the mode of [cem] is one of the [approveEntryModes].
     */
    fun verifyCem(approveEntryModes: List<String>): Boolean = approveEntryModes.contains(cem?.mode)

    /**
     * Checks run in this fixed order, and only the first failure is reported. A null config yields
     * InvalidEvent.
     */
    internal fun verifyOnlineAuthEvent(offlineConfig: OfflineConfig?): VerifyOnlineAuthEventResult = when {
        offlineConfig == null -> VerifyOnlineAuthEventResult.InvalidEvent
        // A null cem never matches, because the list holds non-null strings.
        !verifyCem(offlineConfig.approveEntryModes) -> VerifyOnlineAuthEventResult.CemNotSupport
        !verifyAid(offlineConfig.disallowedAids) -> VerifyOnlineAuthEventResult.AidNotSupport
        !verifyTVR(offlineConfig.tvrMask) -> VerifyOnlineAuthEventResult.TvrCheckFailed
        !verifyTSI(offlineConfig.tsiMask) -> VerifyOnlineAuthEventResult.TsiCheckFailed
        !verifyApplicationExpired(offlineConfig.unexpiredApplication) -> VerifyOnlineAuthEventResult.ApplicationExpired
        else -> VerifyOnlineAuthEventResult.Ok
    }

    /**
     * Verify a `TVR`.
     *
     * @return `True` if none of the bits set in [tvrMask] is set in [tvr].
     */
    fun verifyTVR(tvrMask: String?): Boolean {
        // A missing or undecodable mask makes the check fail.
        val maskHex = tvrMask.takeUnless { it.isNullOrEmpty() } ?: return false

        val mask = try {
            maskHex.decodeHex().toByteArray()
        } catch (ignored: Exception) {
            return false
        }

        // A missing or undecodable tvr also makes the check fail.
        val tvr = tvr.takeUnless { it.isNullOrEmpty() } ?: return false

        val target = try {
            tvr.decodeHex().toByteArray()
        } catch (ignored: Exception) {
            return false
        }

        // The mask and tvr must decode to the same length. No padding is applied.
        if (mask.size != target.size) {
            return false
        }
        // Any bit set in both the tvr and the mask fails the check. For example, tvr 0x40 with
        // mask 0xC0 gives 0x40, which is non-zero, so the result is false.
        val fastBandTlv = ByteArray(target.size)
        for (i in target.indices) {
            val t = target[i].toInt() and 0xff
            val m = mask[i].toInt() and 0xff
            fastBandTlv[i] = (t and m).toByte()
        }
        for (i in fastBandTlv.indices) {
            if (fastBandTlv[i].toInt() != 0) {
                return false
            }
        }
        return true
    }

    /**
     * Verify a `TSI`.
     *
     * @return `True` if the payment is not a chip payment, or all bits set in [tsiMask] are set in [tsi].
     */
    fun verifyTSI(tsiMask: String?): Boolean {
        // Any entry mode other than CHIP, including a null cem, skips the TSI check and passes.
        if (cem != PaymentEntryMode.CHIP) {
            return true
        }

        val maskHex = tsiMask.takeUnless { it.isNullOrEmpty() } ?: return false
        val tsi = tsi.takeUnless { it.isNullOrEmpty() } ?: return false

        val mask = try {
            maskHex.decodeHex().toByteArray()
        } catch (ignored: Exception) {
            return false
        }
        val tsiByteArray = try {
            tsi.decodeHex().toByteArray()
        } catch (ignored: Exception) {
            return false
        }

        if (mask.size != tsiByteArray.size) {
            return false
        }

        val fastBandTlv = ByteArray(tsiByteArray.size)
        for (i in tsiByteArray.indices) {
            val t = tsiByteArray[i].toInt() and 0xff
            val m = mask[i].toInt() and 0xff
            fastBandTlv[i] = (t and m).toByte()
        }

        // Every mask bit must be set in the tsi. tsi 0xE8 with mask 0xC0 gives 0xC0, which passes.
        // tsi 0x68 gives 0x40, which fails.
        return fastBandTlv.contentEquals(mask)
    }
}
