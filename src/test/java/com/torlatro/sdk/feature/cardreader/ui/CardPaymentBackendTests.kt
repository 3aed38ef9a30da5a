package com.torlatro.sdk.feature.cardreader.ui

import com.torlatro.sdk.TestBackend
import com.torlatro.sdk.feature.cardreader.standin.CardPaymentBackend
import com.torlatro.sdk.feature.qrc.QrcTests
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The card reader feature in the SDK as [CardReaderUiTests] has it, with the card payment
 * backend's stand-in at its CARD_PAYMENT and API_AUTHENTICATED URLs, the merchant's token also
 * holding the refund scope, and the phone online and located.
 */
object CardPaymentBackendTests {
    /**
     * Created on first access and shared by every user of this object, until tearDown closes it.
     */
    val backend by lazy { CardPaymentBackend() }

    fun initSdk() {
        // The service URLs and the token scope are set before CardReaderUiTests.initSdk runs.
        TestBackend.services = mapOf("CARD_PAYMENT" to backend.baseUrl, "API_AUTHENTICATED" to backend.baseUrl)
        TestBackend.tokenScope = "READ:PAYMENT WRITE:PAYMENT WRITE:REFUND2 READ:USERINFO"
        QrcTests.onlineAndLocated()
        CardReaderUiTests.initSdk()
    }

    /**
     * A payment of [amount] from [card] under [reference], forwarded to the backend as another
     * device of the merchant would forward a payment it took offline.
     */
    fun pay(card: String, amount: Long, reference: String) {
        // Every call opens an account for the card with a balance of 10_000 before posting the
        // payment.
        backend.openAccount(card, 10_000)
        val body = """{"localTransactionId":"$reference-local","debugAmount":$amount,"event":"$card","references":{"apiReference":"$reference"}}"""
        val request = Request.Builder().url(backend.baseUrl + "datecs/deferred").post(body.toRequestBody()).build()
        // check throws IllegalStateException unless the backend answers 200. use closes the
        // response.
        check(OkHttpClient().newCall(request).execute().use { it.code } == 200)
    }

    fun tearDown() {
        CardReaderUiTests.tearDown()
        backend.close()
    }
}
