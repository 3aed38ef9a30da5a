package qrc.standin

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the QRC service that the SDK's QR-code payments talk to (a server that can't be
 * had): HTTP and WebSocket on loopback, one port. Point the merchant's `QRC_SERVICE` URL at
 * [baseUrl] (the SDK's requests to `https://qrc_service/...` go there).
 *
 * It activates an organization for PayPal or Venmo QRC, creates in-store sessions for a checkout,
 * follows them on the WebSocket (subscribe, then the buyer's scanned, processed, completed or
 * cancelled), hands out the payment, looks payments up by the merchant's reference and refunds them
 * in full or in part. The QR code of a session holds the buyer's URL of the session: a GET of it
 * tells the session's amount and status, a POST to `scan` under it scans the code and a POST to
 * `approve` or `cancel` answers the payment, as the buyer's phone would.
 *
 * Run on its own: `qrc.standin.QrcServiceServerKt [port]` (default 8480).
 */
class QrcServiceServer(
    port: Int = 0,
    private val organization: String = "org-1",
    private val country: String = "US",
) : Closeable {

    private class Session(
        val uuid: String,
        val type: String,
        val amount: Long,
        val currency: String,
        val reference: String?,
        val references: JSONObject,
        val coordinates: JSONObject?,
    ) {
        var status = "CREATED"
        var payment: JSONObject? = null
        val sockets = mutableListOf<OutputStream>()
    }

    private class Reply(val code: Int, val body: String = "", val headers: Map<String, String> = emptyMap())

    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    private val sessions = mutableMapOf<String, Session>()
    private val payments = mutableMapOf<String, JSONObject>()
    private val refunded = mutableMapOf<String, Long>()
    private val activated = mutableSetOf<String>()

    val baseUrl: String get() = "http://127.0.0.1:${server.localPort}"

    init {
        thread(isDaemon = true, name = "QrcServiceServer") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { socket.use(::serve) }
            }
        }
    }

    override fun close() = server.close()

    private fun serve(socket: Socket) {
        val input = socket.getInputStream()
        val output = socket.getOutputStream()
        val (method, target) = readLine(input).split(" ").let { it[0] to it[1] }
        val headers = generateSequence { readLine(input).takeIf { it.isNotEmpty() } }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        if (headers["upgrade"].equals("websocket", ignoreCase = true)) {
            return webSocket(headers.getValue("sec-websocket-key"), input, output)
        }
        // The body is read only by its Content-Length, so a chunked request body, which HTTP/1.1
        // allows, is not decoded here and the request gets an empty body.
        val body = String(readBytes(input, headers["content-length"]?.toInt() ?: 0))
        val path = target.substringBefore('?')
        val query = target.substringAfter('?', "").split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val reply = synchronized(this) {
            runCatching { route(method, path.trim('/').split('/'), query, headers, body) }
                .getOrElse { Reply(400, JSONObject().put("error", "${it.message}").toString()) }
        }
        val text = StringBuilder("HTTP/1.1 ${reply.code} ${if (reply.code < 400) "OK" else "Error"}\r\n")
        (reply.headers + mapOf("Content-Type" to "application/json", "Content-Length" to "${reply.body.toByteArray().size}", "Connection" to "close"))
            .forEach { (name, value) -> text.append("$name: $value\r\n") }
        output.write((text.append("\r\n").toString() + reply.body).toByteArray())
        output.flush()
    }

    private fun route(method: String, path: List<String>, query: Map<String, String>, headers: Map<String, String>, body: String): Reply {
        val type = path[0]
        return when {
            // The buyer's side: scan, approve or cancel a session
            type == "buyer" -> buyer(method, sessions[path[1]] ?: return Reply(404), path.getOrNull(2))
            type == "payments" && method == "POST" && path.getOrNull(2) == "refund" ->
                refund(path[1], JSONObject(body).getLong("amount"), headers["x-payment-reference"])
            type != "paypal" && type != "venmo" -> Reply(404)
            path.getOrNull(1) == "onboarding" -> onboarding(method, type, path.drop(2))
            path.getOrNull(1) != "payment" -> Reply(404)
            method == "POST" && path.size == 2 -> createSession(type, JSONObject(body), headers["x-payment-reference"])
            method == "GET" && path.size == 2 ->
                payments.values.firstOrNull { it.optString("reference") == query["sdkPaymentReference"] && it.getString("type") == type.uppercase() }
                    ?.let { Reply(200, it.toString()) } ?: Reply(404)
            method == "DELETE" && path.size == 3 -> sessions[path[2]]?.takeIf { it.status != "COMPLETED" }
                ?.let { changeStatus(it, "CANCELLED"); Reply(201) } ?: Reply(404)
            method == "POST" && path.getOrNull(3) == "ack" ->
                sessions[path[2]]?.payment?.let { Reply(200, it.toString()) } ?: Reply(404)
            else -> Reply(404)
        }
    }

    private fun onboarding(method: String, type: String, rest: List<String>): Reply = when {
        method == "POST" && rest == listOf("onboard", "self") ->
            Reply(202, headers = mapOf("Location" to "$baseUrl/$type/onboarding/onboard/self/status"))
        // The status check of a pending activation completes it
        method == "GET" && rest == listOf("onboard", "self", "status") -> { activated += type; Reply(204) }
        method == "GET" && rest.size == 1 -> Reply(if (rest[0] == organization && type in activated) 204 else 409)
        else -> Reply(404)
    }

    private fun createSession(type: String, checkout: JSONObject, reference: String?): Reply {
        val products = checkout.getJSONArray("specifications").getJSONObject(0).getJSONArray("products")
        val blank = (0 until products.length()).any { products.getJSONObject(it).optString("name").isBlank() }
        if (blank || products.length() == 0) {
            val violation = JSONObject().put("developerMessage", if (blank) "BLANK_PRODUCT_NAME" else "NO_PRODUCTS")
            return Reply(422, JSONObject().put("violations", JSONArray().put(violation)).toString())
        }
        val amount = checkout.getLong("amount")
        if (amount <= 0) return Reply(422, JSONObject().put("violations", JSONArray()).toString())
        val session = Session(
            UUID.randomUUID().toString(), type, amount, checkout.getString("currency"), reference,
            checkout.optJSONObject("references") ?: JSONObject(), checkout.optJSONObject("coordinates"),
        )
        sessions[session.uuid] = session
        val json = JSONObject()
            .put("qrcSessionUuid", session.uuid)
            .put("qrcPayload", "$baseUrl/buyer/${session.uuid}")
            .put("amount", amount)
            .put("rel", JSONObject().put("wssUrl", "${baseUrl.replace("http", "ws")}/hub/qrc/websocket"))
        return Reply(201, json.toString(), mapOf("Location" to "$baseUrl/$type/payment/${session.uuid}"))
    }

    private fun buyer(method: String, session: Session, answer: String?): Reply {
        val open = session.status == "CREATED" || session.status == "SCANNED"
        when {
            method == "GET" && answer == null -> Unit
            method == "POST" && answer == "scan" && session.status == "CREATED" -> changeStatus(session, "SCANNED")
            method == "POST" && answer == "approve" && open -> {
                changeStatus(session, "PROCESSED")
                session.payment = payment(session.type, session.amount, session.currency, session.reference, session.references, session.coordinates)
                    .also { payments[it.getString("uuid")] = it }
                changeStatus(session, "COMPLETED", JSONObject().put("ack_url", "$baseUrl/${session.type}/payment/${session.uuid}/ack"))
            }
            method == "POST" && answer == "cancel" && open -> changeStatus(session, "CANCELLED")
            else -> return Reply(409)
        }
        return Reply(200, JSONObject().put("amount", session.amount).put("currency", session.currency).put("status", session.status).toString())
    }

    private fun refund(uuid: String, amount: Long, reference: String?): Reply {
        val payment = payments[uuid] ?: return Reply(404)
        val left = payment.getLong("amount") - (refunded[uuid] ?: 0)
        val error = when {
            left == 0L -> "#AlreadyRefunded"
            amount > left -> "#RefundAmountExceedOriginalAmount"
            amount <= 0 -> "#RefundFailed"
            else -> null
        }
        if (error != null) return Reply(400, JSONObject().put("error", error).toString())
        refunded[uuid] = (refunded[uuid] ?: 0) + amount
        val refund = payment(
            payment.getString("type").lowercase(), amount, payment.getString("currency"), reference,
            payment.getJSONObject("references"), payment.getJSONObject("details").optJSONObject("coordinates"),
        )
        return Reply(200, refund.toString())
    }

    private fun payment(type: String, amount: Long, currency: String, reference: String?, references: JSONObject, coordinates: JSONObject?) =
        JSONObject()
            .put("type", type.uppercase())
            .put("uuid", UUID.randomUUID().toString())
            .put("receiverOrganization", organization)
            .put("amount", amount)
            .put("currency", currency)
            .put("country", country)
            .put("referenceNumber", "${System.nanoTime() % 1_000_000_000}")
            .put("references", references)
            .put("createdAt", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date()))
            .put("details", JSONObject().put("transactionId", UUID.randomUUID().toString()).putOpt("coordinates", coordinates))
            .putOpt("reference", reference)

    /**
     * Tells the session's subscribers its new [status].
     */
    private fun changeStatus(session: Session, status: String, payload: JSONObject? = null) {
        session.status = status
        val message = JSONObject().put("status", status).put("respondingTo", "STATE_CHANGE").putOpt("payload", payload)
        session.sockets.forEach { runCatching { sendFrame(it, 0x1, message.toString().toByteArray()) } }
    }

    private fun webSocket(key: String, input: InputStream, output: OutputStream) {
        val accept = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray())
        )
        output.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
        output.flush()
        try {
            while (true) {
                // Each frame is handled on its own and the FIN bit is never read. Continuation
                // frames (opcode 0) of a fragmented message fall through unused, though WebSocket
                // lets one message span frames. An unmasked frame from the client is taken as
                // well, where WebSocket makes the server close the connection.
                val head = readBytes(input, 2)
                val opcode = head[0].toInt() and 0x0F
                val length = when (val short = head[1].toInt() and 0x7F) {
                    126 -> readBytes(input, 2).fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }
                    127 -> readBytes(input, 8).fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }
                    else -> short.toLong()
                }
                val mask = if (head[1].toInt() and 0x80 != 0) readBytes(input, 4) else null
                val data = readBytes(input, length.toInt()).also { bytes ->
                    mask?.let { bytes.indices.forEach { i -> bytes[i] = (bytes[i].toInt() xor mask[i % 4].toInt()).toByte() } }
                }
                when (opcode) {
                    0x1 -> synchronized(this) { onSocketMessage(JSONObject(String(data)), output) }
                    0x8 -> return synchronized(output) { sendFrame(output, 0x8, data) }
                    0x9 -> sendFrame(output, 0xA, data)
                }
            }
        } finally {
            synchronized(this) { sessions.values.forEach { it.sockets.remove(output) } }
        }
    }

    private fun onSocketMessage(message: JSONObject, output: OutputStream) {
        if (message.optString("action") != "SUBSCRIBE") return
        val uuid = message.getJSONObject("payload").getString("qrcSessionUuid")
        val session = sessions[uuid]
        val reply = JSONObject().put("respondingTo", "SUBSCRIBE")
        if (session == null) {
            reply.put("status", "ERROR").put("payload", JSONObject().put("code", 404).put("message", "No session $uuid"))
        } else {
            session.sockets += output
            reply.put("status", "OK").put("payload", JSONObject().put("qrcSessionUuid", uuid))
        }
        sendFrame(output, 0x1, reply.toString().toByteArray())
    }

    private fun sendFrame(output: OutputStream, opcode: Int, data: ByteArray) = synchronized(output) {
        // Only the 7-bit length and the 2-byte extended length are ever written. WebSocket's
        // 8-byte length for payloads over 65535 bytes is not.
        val length = when {
            data.size < 126 -> byteArrayOf(data.size.toByte())
            else -> byteArrayOf(126, (data.size shr 8).toByte(), data.size.toByte())
        }
        output.write(byteArrayOf((0x80 or opcode).toByte()) + length + data)
        output.flush()
    }

    private fun readLine(input: InputStream): String {
        val line = StringBuilder()
        while (true) {
            when (val c = input.read()) {
                -1 -> if (line.isEmpty()) throw java.io.EOFException() else return line.toString()
                '\n'.code -> return line.toString().trimEnd('\r')
                else -> line.append(c.toChar())
            }
        }
    }

    private fun readBytes(input: InputStream, count: Int): ByteArray {
        val bytes = ByteArray(count)
        var read = 0
        while (read < count) {
            val n = input.read(bytes, read, count - read)
            if (n < 0) throw java.io.EOFException()
            read += n
        }
        return bytes
    }
}

fun main(args: Array<String>) {
    val server = QrcServiceServer(args.firstOrNull()?.toInt() ?: 8480)
    println("QRC service stand-in at ${server.baseUrl}")
    Thread.currentThread().join()
}
