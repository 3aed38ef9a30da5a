/*
 * Holds the string resource tables used to turn payment steps and amounts into spoken or
 * high-contrast text. Each *_FORMS map keys a plural category name, "one" or "other", to a
 * resource id. CURRENCY_FORMS pairs a whole-unit table with a minor-unit table for each supported
 * currency. SPEECH_MODE_MESSAGES and HIGHCONTRAST_MODE_MESSAGES map a Step to the resource used
 * for it in that mode, and all maps are read-only once created.
 */
@file:JvmName("PaymentsAccessibilityManagerKt")

package com.torlatro.sdk.feature.cardreader.payment.accessibility

import android.annotation.SuppressLint
import com.torlatro.sdk.feature.cardreader.payment.R
import java.util.Currency

/**
 * Shared by USD and EUR in CURRENCY_FORMS. Only the "one" and "other" keys exist, so a lookup with
 * any other category such as "few" returns null.
 */
@SuppressLint("InlinedApi")
internal val CENTS_FORMS = mapOf(
    "other" to R.string.speech_payment_total_amount_cents_other,
    "one" to R.string.speech_payment_total_amount_cents_one,
)
/**
 * Only GBP uses this table.
 */
@SuppressLint("InlinedApi")
internal val PENCE_FORMS = mapOf(
    "other" to R.string.speech_payment_total_amount_pences_other,
    "one" to R.string.speech_payment_total_amount_pences_one,
)

/**
 * Shared by SEK, DKK and NOK, as is KRONA_FORMS.
 */
@SuppressLint("InlinedApi")
internal val ORE_FORMS = mapOf(
    "other" to R.string.speech_payment_total_amount_ores_other,
    "one" to R.string.speech_payment_total_amount_ores_one,
)

/**
 * Used by both MXN and BRL.
 */
@SuppressLint("InlinedApi")
internal val CENTAVO_FORMS = mapOf(
    "other" to R.string.speech_payment_total_amount_centavos_other,
    "one" to R.string.speech_payment_total_amount_centavos_one,
)

@SuppressLint("InlinedApi")
internal val DOLLAR_FORMS = mapOf(
    "other" to R.string.speech_payment_total_amount_dollars_other,
    "one" to R.string.speech_payment_total_amount_dollars_one,
)

@SuppressLint("InlinedApi")
internal val POUND_FORMS = mapOf(
    "other" to R.string.speech_payment_total_amount_pounds_other,
    "one" to R.string.speech_payment_total_amount_pounds_one,
)

@SuppressLint("InlinedApi")
internal val EURO_FORMS = mapOf(
    "other" to R.string.speech_payment_total_amount_euros_other,
    "one" to R.string.speech_payment_total_amount_euros_one,
)

@SuppressLint("InlinedApi")
internal val KRONA_FORMS = mapOf(
    "other" to R.string.speech_payment_total_amount_kronas_other,
    "one" to R.string.speech_payment_total_amount_kronas_one,
)

@SuppressLint("InlinedApi")
internal val PESO_FORMS = mapOf(
    "other" to R.string.speech_payment_total_amount_pesos_other,
    "one" to R.string.speech_payment_total_amount_pesos_one,
)

@SuppressLint("InlinedApi")
internal val REAL_FORMS = mapOf(
    "other" to R.string.speech_payment_total_amount_reals_other,
    "one" to R.string.speech_payment_total_amount_reals_one,
)

/**
 * Pair.first is the whole-unit table and Pair.second the minor-unit table. For example, EUR gives
 * EURO_FORMS to CENTS_FORMS, so the singular cent wording comes from CENTS_FORMS["one"]. A
 * currency not listed, such as JPY, has no entry, and get returns null.
 */
internal val CURRENCY_FORMS: Map<Currency, Pair<Map<String, Int>, Map<String, Int>>>
    by lazy(LazyThreadSafetyMode.NONE) {
        mapOf(
            Currency.getInstance("USD") to (DOLLAR_FORMS to CENTS_FORMS),
            Currency.getInstance("GBP") to (POUND_FORMS to PENCE_FORMS),
            Currency.getInstance("SEK") to (KRONA_FORMS to ORE_FORMS),
            Currency.getInstance("EUR") to (EURO_FORMS to CENTS_FORMS),
            Currency.getInstance("DKK") to (KRONA_FORMS to ORE_FORMS),
            Currency.getInstance("NOK") to (KRONA_FORMS to ORE_FORMS),
            Currency.getInstance("MXN") to (PESO_FORMS to CENTAVO_FORMS),
            Currency.getInstance("BRL") to (REAL_FORMS to CENTAVO_FORMS),
        )
    }

/**
 * Has an entry for all 17 Step values, so a speech lookup by Step never returns null.
 */
internal val SPEECH_MODE_MESSAGES = mapOf(
    PaymentsAccessibilityManager.Step.WaitingForCard to R.string.speech_payment_waiting_for_card,
    PaymentsAccessibilityManager.Step.TryAnotherCard to R.string.speech_payment_try_another_card,
    PaymentsAccessibilityManager.Step.PresentChip to R.string.speech_payment_present_chip,
    PaymentsAccessibilityManager.Step.ConfirmOnDevice to R.string.speech_payment_confirm_on_device,
    PaymentsAccessibilityManager.Step.SelectApp to R.string.speech_payment_select_app,
    PaymentsAccessibilityManager.Step.CardRead to R.string.speech_payment_card_read,
    PaymentsAccessibilityManager.Step.Authorizing to R.string.speech_payment_authorizing,
    PaymentsAccessibilityManager.Step.WrongPin to R.string.speech_payment_wrong_pin,
    PaymentsAccessibilityManager.Step.LastPinAttempt to R.string.speech_payment_wrong_pin_last_attempt,
    PaymentsAccessibilityManager.Step.SignatureNoChip to R.string.speech_payment_signature_no_chip,
    PaymentsAccessibilityManager.Step.SignatureChip to R.string.speech_payment_signature_chip,
    PaymentsAccessibilityManager.Step.Approved to R.string.speech_payment_approved,
    PaymentsAccessibilityManager.Step.ApprovedWithTip to R.string.highcontrast_payment_approved_with_tip,
    PaymentsAccessibilityManager.Step.RemoveCard to R.string.speech_payment_remove_card,
    PaymentsAccessibilityManager.Step.Declined to R.string.speech_payment_declined,
    PaymentsAccessibilityManager.Step.Canceled to R.string.speech_payment_canceled,
    PaymentsAccessibilityManager.Step.SelectPercentageTipping to R.string.speech_payment_select_percentage_tip,
)

/**
 * Covers 11 of the 17 steps. ConfirmOnDevice, SelectApp, CardRead, Authorizing, SignatureNoChip
 * and SignatureChip are absent, so looking them up here returns null.
 */
internal val HIGHCONTRAST_MODE_MESSAGES = mapOf(
    PaymentsAccessibilityManager.Step.WaitingForCard to R.string.highcontrast_payment_waiting_for_card,
    PaymentsAccessibilityManager.Step.TryAnotherCard to R.string.highcontrast_payment_try_another_card,
    PaymentsAccessibilityManager.Step.PresentChip to R.string.highcontrast_payment_present_chip,
    PaymentsAccessibilityManager.Step.WrongPin to R.string.highcontrast_payment_wrong_pin,
    PaymentsAccessibilityManager.Step.LastPinAttempt to R.string.highcontrast_payment_wrong_pin_last_attempt,
    PaymentsAccessibilityManager.Step.Approved to R.string.highcontrast_payment_approved,
    PaymentsAccessibilityManager.Step.ApprovedWithTip to R.string.highcontrast_payment_approved_with_tip,
    PaymentsAccessibilityManager.Step.RemoveCard to R.string.highcontrast_payment_remove_card,
    PaymentsAccessibilityManager.Step.Declined to R.string.highcontrast_payment_declined,
    PaymentsAccessibilityManager.Step.Canceled to R.string.highcontrast_payment_canceled,
    PaymentsAccessibilityManager.Step.SelectPercentageTipping to R.string.highcontrast_payment_select_percentage_tip,
)
