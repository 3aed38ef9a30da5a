package com.torlatro.sdk.feature.cardreader.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.io.toHexString
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Stand-in for the card payment backend (a server that can't be had): HTTP on loopback, so that a
 * run and the tests reach it through the CARD_PAYMENT and API_AUTHENTICATED service URLs of the
 * SDK's configuration ([baseUrl]).
 *
 * It keeps one merchant (currency, tipping styles, instalment options, offline limits) and a ledger of card accounts:
 * a card is known by the first data its reader sends (hex), and has an available balance. It
 * serves the payment configuration, the readers' configuration and their software update; runs the two-step EMV conversation of a card payment (the
 * authorisation answers with one reader command and decides, the validation finishes with the
 * approval, the instalments asked for and the payment's receipt data, or with the decline); takes signatures, finalize and
 * abort; stores the approved payments, which it returns by API reference, tells whether they may
 * be refunded and refunds them, never for more than what is left; and forwards offline payments.
 */
class CardPaymentBackend(port: Int = 0, private val currency: String = "SEK") : Closeable {

    private class Payment(
        val localId: String,
        val references: JSONObject,
        val apiReference: String?,
        val amount: Long,
        val card: String,
        val entryMode: String,
        val installments: Int = 1,
        val uuid: String = UUID.randomUUID().toString(),
        val time: Date = Date(),
        var refunded: Long = 0,
    )

    /** A card payment conversation: the decision taken at authorisation, kept until validation. */
    private class Conversation(val context: String, val approved: Boolean, val payment: Payment)

    private val accounts = mutableMapOf<String, Long>()
    private val conversations = mutableMapOf<String, Conversation>()
    private val payments = mutableListOf<Payment>()
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The paths requested so far, in order. */
    val requests: MutableList<String> = mutableListOf()

    init {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
    }

    val baseUrl: String get() = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}/"

    /** Opens a card account: [card] is the hex of the first data the card's reader sends. */
    @Synchronized
    fun openAccount(card: String, balance: Long) {
        accounts[card] = balance
    }

    @Synchronized
    fun balance(card: String): Long? = accounts[card]

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/')
        requests += path
        val body = exchange.requestBody.readBytes().decodeToString()
        val (status, answer) = try {
            when {
                path == "cardpayment/getconfig" || path == "settings" -> 200 to envelope(200, configuration())
                path == "datecs/chip" || path == "datecs/contactless" || path == "datecs/swipe" -> 200 to conversation(JSONObject(body), path.substringAfter('/'))
                path == "datecs/signature" -> 200 to signature(JSONObject(body))
                path == "datecs/config" -> 200 to readerConfiguration(JSONObject(body))
                path == "datecs/readersoftware/update" -> 200 to readerSoftwareUpdate(JSONObject(body))
                path == "datecs/finalize" || path == "datecs/abort" -> 200 to envelope(200, JSONObject())
                path == "datecs/deferred" -> 200 to deferred(JSONObject(body))
                path == "refund" -> 200 to refund(JSONObject(body))
                path == "payment/card" -> retrieve(query(exchange)["apiReference"])
                path.startsWith("payment/card/refundable/") -> refundable(path.substringAfterLast('/'))
                else -> 404 to ""
            }
        } catch (e: Exception) {
            400 to envelope(400, JSONObject().put("ERROR", e.message))
        }
        val bytes = answer.toByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /**
     * The reader command 0x0701 as a whole frame, as the backend sends it: sequence 1, status 0,
     * no data, then the XOR checksum of the six header bytes.
     */
    private val READ_TERMINAL_DATA = "01070100000007"

    /** Whether the configuration tells a reader that a software update is available. */
    @Volatile
    var readerUpdateAvailable = false

    /**
     * A reader's configuration: the first request has the reader run one command (the read of its
     * terminal data), the request with its answer gets the named command blocks that the payments
     * and the software update run, and whether an update is available.
     */
    private fun readerConfiguration(request: JSONObject): String {
        if (request.optString("EMV_PROTOCOL_STATE") != "RESPONSE_FROM_READER") {
            return envelope(200, JSONObject().put("EMV_PROTOCOL_STATE", "ISSUE_READER_COMMAND")
                .put("CONVERSATION_CONTEXT", "scs").put("EMV_COMMANDS", JSONArray().put(READ_TERMINAL_DATA)))
        }
        // Each command: its number, then status and data size as the reader's frames have them.
        fun block(vararg hex: String) = JSONObject().put("COMMANDS", JSONArray(hex.map { JSONObject().put("HEX", it) }))
        val blocks = JSONObject()
            .put("CONFIGURATION", block("0701000000"))
            .put("SOFTWARE_UPDATE", block("0601000000", "0602000000"))
            .put("RESET_DEVICE", block("0603000000"))
            .put("DESCRIPTORS_RESPONSE", block("0484000000"))
            .put("INIT_TRANSACTION", block("0401000000"))
            .put("CAPTURE_GRATUITY", block("0402000000"))
        val payload = JSONObject().put("EMV_PROTOCOL_STATE", "COMMUNICATION_FINISHED").put("NAMED_COMMAND_BLOCKS", blocks)
            .put("SUPPORTS_STORE_AND_FORWARD", true)
        if (readerUpdateAvailable) payload.put("READER_SOFTWARE_UPDATE", "AVAILABLE")
        return envelope(200, payload)
    }

    /** The reader software that an update writes, one 0x0601 frame per block of 16 bytes. */
    private val readerSoftware = "Stand-in reader software 2.0".toByteArray()

    /** The conversation of the update that readers are writing, and the serial numbers of the readers that wrote it. */
    private val updateContext = UUID.randomUUID().toString()
    val updatedReaders: MutableList<String> = mutableListOf()

    /**
     * A reader's software update: the request with the reader's update descriptors gets the
     * commands that write the software; the reader's report, in the update's context with one
     * result a command, ends it, and the reader's next configuration is up to date.
     */
    private fun readerSoftwareUpdate(request: JSONObject): String {
        val blocks = readerSoftware.toList().chunked(16)
        if (request.optString("CONVERSATION_CONTEXT") != updateContext) {
            if (!readerUpdateAvailable) return envelope(200, JSONObject().put("EMV_PROTOCOL_STATE", "COMMUNICATION_FINISHED"))
            return envelope(200, JSONObject().put("EMV_PROTOCOL_STATE", "ISSUE_READER_COMMAND").put("CONVERSATION_CONTEXT", updateContext)
                .put("EMV_COMMANDS", JSONArray(blocks.map { frame(0x0601, it.toByteArray()) })))
        }
        require(request.optJSONArray("RESPONSE_PAYLOADS")?.length() == blocks.size) { "Update not written" }
        updatedReaders += request.optString("READER_SERIAL_NUMBER")
        readerUpdateAvailable = false
        return envelope(200, JSONObject().put("EMV_PROTOCOL_STATE", "COMMUNICATION_FINISHED"))
    }

    /** Reader command [command] with [data] as a whole frame (sequence 1), in hex. */
    private fun frame(command: Int, data: ByteArray): String =
        CommandBuilder(1, command).data(data).build().rawData().toHexString()

    private fun envelope(code: Int, payload: JSONObject) = JSONObject().put("RESPONSE_CODE", code).put("PAYLOAD", payload).toString()

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    /** The instalment counts that the merchant offers on payments from 10.00 (none unless set). */
    @Volatile
    var instalments: List<Int> = emptyList()

    private fun configuration(): JSONObject {
        val gratuity = JSONObject()
            .put("AVAILABLE", true)
            .put("TYPE", "EXTRA_AMOUNT")
            .put("MIN_PA_VERSION", "1.0")
            .put("CURRENCY_EXPONENT", "02")
            .put("TYPES", JSONArray()
                .put(JSONObject().put("TYPE", "EXTRA_AMOUNT").put("MIN_PA_VERSION", "1.0").put("ALLOW_CENTS", true))
                .put(JSONObject().put("TYPE", "PERCENTAGE").put("MIN_PA_VERSION", "1.0").put("ALLOW_CENTS", false)
                    .put("PREDEFINED_PERCENTAGES", JSONArray(listOf(5, 10, 15)))))
        return JSONObject()
            .put("ACCOUNT_TYPE_SELECTION", false)
            .put("INSTALLMENT_CONFIG", instalments.takeIf { it.isNotEmpty() }?.let { JSONObject().put("MIN_AMOUNT", 1_000).put("OPTIONS", JSONArray(it)) })
            .put("DATECS_DEVICE_V2", JSONObject().put("GRATUITY", gratuity))
            .put("DATECS_DEVICE_V3", JSONObject().put("GRATUITY", gratuity).put("OFFLINE", JSONObject().put("AVAILABLE", true)
                .put("STORAGE_POLICY", JSONObject().put("COUNT_LIMIT", 10).put("AMOUNT_LIMIT", 50_000))
                .put("APPROVE_POLICY", JSONObject().put("AMOUNT_MIN", 100).put("AMOUNT_MAX", 20_000)
                    .put("CARD_ENTRY_MODES", JSONArray().put("CONTACTLESS_EMV")).put("TVR_MASK", "FCF8FCF800"))))
            .put("DATECS_DEVICE_TOUCH_V1", JSONObject().put("GRATUITY", gratuity))
            .put("OFFLINE", JSONObject().put("MAX_OFFLINE_SECONDS", 86400).put("MAX_LAST_CONFIG_SECONDS", 604800).put("RETENTION_SECONDS", 432000))
    }

    /**
     * The first request of a payment carries the card's data: the card must have an account, and
     * the amount is approved when the account covers it. The answer asks the reader to run one
     * command that tells the card the decision. The second request, in the conversation's context,
     * finishes it.
     */
    private fun conversation(request: JSONObject, entry: String): String {
        val references = request.optJSONObject("REFERENCES") ?: JSONObject()
        val localId = references.optString("localUUID").ifEmpty { throw IllegalArgumentException("No local id") }
        val responses = request.optJSONArray("RESPONSE_PAYLOADS") ?: JSONArray()
        val ongoing = conversations[localId]
        if (ongoing == null || request.optString("CONVERSATION_CONTEXT") != ongoing.context) {
            val card = responses.optString(0).ifEmpty { throw IllegalArgumentException("No card data") }
            val amount = request.getLong("AMOUNT")
            val balance = accounts[card]
            val approved = balance != null && balance >= amount
            val payment = Payment(localId, references, references.optString("apiReference").ifEmpty { null }, amount, card, entry.uppercase(),
                request.optInt("NR_INSTALLMENTS", 1))
            val context = UUID.randomUUID().toString()
            conversations[localId] = Conversation(context, approved, payment)
            // The issuer's answer to the card: 0x8A authorisation response code, "00" or "05".
            val command = "8A02" + (if (approved) "3030" else "3035")
            return envelope(200, JSONObject()
                .put("EMV_PROTOCOL_STATE", "ISSUE_READER_COMMAND")
                .put("CONVERSATION_CONTEXT", context)
                .put("EMV_COMMANDS", JSONArray().put(command)))
        }
        conversations.remove(localId)
        val payment = ongoing.payment
        if (!ongoing.approved) {
            return envelope(200, JSONObject()
                .put("EMV_PROTOCOL_STATE", "COMMUNICATION_FINISHED")
                .put("TRANSACTION_RESULT", "TRANSACTION_DECLINED")
                .put("TITLE", "payment_declined_title")
                .put("DESCRIPTION", "payment_declined_text")
                .put("TRANSACTION_ID", payment.uuid))
        }
        accounts[payment.card] = accounts.getValue(payment.card) - payment.amount
        payments += payment
        return envelope(200, JSONObject()
            .put("EMV_PROTOCOL_STATE", "COMMUNICATION_FINISHED")
            .put("TRANSACTION_RESULT", "TRANSACTION_APPROVED")
            .put("AMOUNT", payment.amount)
            .put("NR_INSTALLMENTS", payment.installments)
            .put("INSTALLMENT_AMOUNT", payment.amount / payment.installments)
            .put("SIGNATURE_REQUIRED", false)
            .put("CARD_TYPE", "VISA")
            .put("CARD_LAST_DIGITS", payment.card.takeLast(4))
            .put("MASKED_PAN", "************" + payment.card.takeLast(4))
            .put("CARD_PAYMENT_ENTRY_MODE", payment.entryMode)
            .put("CARD_PAYMENT_UUID", payment.uuid)
            .put("REFERENCE_NUMBER", payment.uuid.take(8))
            .put("AUTHORIZATION_CODE", payment.uuid.takeLast(6))
            .put("REFERENCES", payment.references))
    }

    private fun signature(request: JSONObject): String {
        val localId = request.optJSONObject("REFERENCES")?.optString("localUUID")
        val payment = payments.lastOrNull { it.localId == localId } ?: throw IllegalArgumentException("Unknown payment")
        return envelope(200, JSONObject().put("CARD_PAYMENT_UUID", payment.uuid))
    }

    /**
     * An offline payment forwarded later: it is booked like an approved one, if the card covers it.
     * The card and the amount are read from the reader's event when it is a frame of tags, else
     * the event is the card's data and the amount is given.
     */
    private fun deferred(request: JSONObject): String {
        val localId = request.optString("localTransactionId")
        val event = request.optString("event")
        val tags = eventTags(event)
        val amount = tags["9F02"]?.toLong() ?: request.optLong("debugAmount")
        val card = tags["5A"] ?: event.ifEmpty { localId }
        val balance = accounts[card]
        val approved = request.optBoolean("merchantApproved", true) && (balance == null || balance >= amount)
        val references = request.optJSONObject("references") ?: JSONObject()
        val payment = Payment(localId, references, references.optString("apiReference").ifEmpty { null }, amount, card, "OFFLINE")
        if (approved) {
            balance?.let { accounts[card] = it - amount }
            payments += payment
        }
        return JSONObject()
            .put("transactionId", payment.uuid)
            .put("localTransactionId", localId)
            .put("approved", approved)
            .put("amount", amount)
            .toString()
    }

    /** The tags of a reader's event frame (six bytes of header, the data, a checksum), in hex; none when [hex] is no such frame. */
    private fun eventTags(hex: String): Map<String, String> {
        val bytes = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        if (bytes.size < 7) return emptyMap()
        val frame = CroneCommand.wrap(bytes)
        if (frame.size != bytes.size - 7) return emptyMap()
        val reader = frame.tlvReader()
        return generateSequence { reader.next() }.associate { "%X".format(it.fullTag) to it.copyOfRange().toHexString() }
    }

    private fun retrieve(apiReference: String?): Pair<Int, String> {
        val payment = payments.lastOrNull { it.apiReference == apiReference } ?: return 404 to ""
        return 200 to JSONObject()
            .put("apiReference", payment.apiReference)
            .put("transactionId", payment.uuid)
            .put("cardPaymentUUID", payment.uuid)
            .put("amount", payment.amount)
            .put("timestamp", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(payment.time))
            .put("cardType", "VISA")
            .put("cardLastDigits", payment.card.takeLast(4))
            .put("entryMode", payment.entryMode)
            .put("currency", currency)
            .toString()
    }

    private fun refundable(transactionId: String): Pair<Int, String> {
        val payment = payments.firstOrNull { it.uuid == transactionId } ?: return 404 to ""
        return 200 to JSONObject().put("isRefundable", payment.refunded < payment.amount).toString()
    }

    private fun refund(request: JSONObject): String {
        val payment = payments.firstOrNull { it.uuid == request.optString("CARD_PAYMENT_UUID") }
            ?: return envelope(200, JSONObject().put("ERROR", "#RefundFailed"))
        val amount = request.getLong("REFUND_AMOUNT")
        return when {
            payment.refunded >= payment.amount -> envelope(200, JSONObject().put("ERROR", "#AlreadyRefunded"))
            amount > payment.amount - payment.refunded -> envelope(200, JSONObject().put("ERROR", "#RefundAmountExceedOriginalAmount"))
            else -> {
                payment.refunded += amount
                accounts[payment.card]?.let { accounts[payment.card] = it + amount }
                envelope(200, JSONObject()
                    .put("AMOUNT", -amount)
                    .put("CARD_PAYMENT_UUID", payment.uuid)
                    .put("CARD_TYPE", "VISA")
                    .put("MASKED_PAN", "************" + payment.card.takeLast(4)))
            }
        }
    }

    companion object {
        /** Runs on its own: `CardPaymentBackend [port]` (default 8480), with the card "5413330089020011" holding 100000. */
        @JvmStatic
        fun main(args: Array<String>) {
            val backend = CardPaymentBackend(args.firstOrNull()?.toInt() ?: 8480)
            backend.openAccount("5413330089020011", 100_000)
            println("Card payment backend on ${backend.baseUrl}")
        }
    }
}
