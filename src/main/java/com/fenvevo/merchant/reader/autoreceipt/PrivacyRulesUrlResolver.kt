/*
 * Maps a merchant country code to its automatic-receipt rules page, falling back to a default page
 * for any code not in the table.
 */
package com.fenvevo.merchant.reader.autoreceipt

object PrivacyRulesUrlResolver {

    private const val defaultRuleUrl = "https://www.payments.example/en-gb/automatic-receipts-rules/"

    private val urlsMap = mapOf(
        "ES" to "https://www.payments.example/es-es/reglas-recibos-automaticos/",
        "CL" to "https://www.payments.example/es-cl/reglas-recibos-automaticos/",
        "FR" to "https://www.payments.example/fr-fr/regles-recus-automatiques/",
        "UK" to "https://www.payments.example/en-gb/automatic-receipts-rules/",
        "IT" to "https://www.payments.example/it-it/regole-ricevute-automatiche/",
        "IE" to "https://www.payments.example/en-ie/automatic-receipts-rules/"
    )

    @JvmStatic
    fun resolvePrivacyRulesUrl(merchantCountryCode: String): String {
        // The lookup is an exact, case-sensitive key match, so "GB" or "es" get the default, which
        // is the same page as the "UK" entry.
        return urlsMap[merchantCountryCode] ?: defaultRuleUrl
    }
}
