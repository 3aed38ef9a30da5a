/*
 * Converts between raw JSON text frames and the socket's event types using org.json. toEventIn
 * first answers a PING action, then picks an event from the status field. Most statuses count only
 * when respondingTo names the expected request, and unmatched combinations give null. toJSONObject
 * builds the outgoing frames for a subscription and for the PONG reply to a ping, and numeric
 * error codes pass through toErrorType on the way in.
 */
package com.torlatro.sdk.feature.qrc.network

import com.torlatro.sdk.feature.qrc.util.getStringOrNull

import org.json.JSONObject

private const val KEY_ACTION = "action"
private const val KEY_STATUS = "status"
private const val KEY_PAYLOAD = "payload"
private const val KEY_SESSION_UUID = "qrcSessionUuid"
private const val KEY_RESPONDING_TO = "respondingTo"
private const val KEY_ACK_URL = "ack_url"
private const val KEY_CODE = "code"
private const val KEY_MESSAGE = "message"

private const val ACTION_PING = "PING"
private const val ACTION_SUBSCRIBE = "SUBSCRIBE"
private const val ACTION_PONG = "PONG"

private const val ACTION_STATE_CHANGE = "STATE_CHANGE"

private const val STATUS_OK = "OK"
private const val STATUS_SCANNED = "SCANNED"
private const val STATUS_CONFIRMED = "CONFIRMED"
private const val STATUS_PROCESSED = "PROCESSED"
private const val STATUS_COMPLETED = "COMPLETED"
private const val STATUS_ERROR = "ERROR"
private const val STATUS_TIMEOUT = "TIMED_OUT"
private const val STATUS_CANCELLED = "CANCELLED"
private const val STATUS_FAILED = "FAILED"

/**
 * JSONObject(this) throws JSONException on text that is not a JSON object, and the getJSONObject,
 * getString and getInt reads throw when a required field is missing, so callers must handle
 * exceptions as well as a null result.
 */
internal fun String.toEventIn(): SocketEventIn? {
    val json = JSONObject(this)

    // The action is checked before status, so a ping frame is recognised whatever other fields it
    // carries.
    if (json.getStringOrNull(KEY_ACTION) == ACTION_PING) return SocketEventIn.Ping

    val respondingTo = json.getStringOrNull(KEY_RESPONDING_TO)
    return when (json.getStringOrNull(KEY_STATUS)) {
        // OK is accepted only as the answer to SUBSCRIBE, and then payload.qrcSessionUuid must be
        // present.
        STATUS_OK -> if (respondingTo == ACTION_SUBSCRIBE) {
            SocketEventIn.Subscribed(
                qrcSessionUuid = json.getJSONObject(KEY_PAYLOAD).getString(KEY_SESSION_UUID),
            )
        } else {
            null
        }

        STATUS_SCANNED -> if (respondingTo == ACTION_STATE_CHANGE) {
            SocketEventIn.Scanned
        } else {
            null
        }

        // CONFIRMED produces the same Scanned event as SCANNED, so consumers cannot tell the two
        // apart.
        STATUS_CONFIRMED -> if (respondingTo == ACTION_STATE_CHANGE) {
            SocketEventIn.Scanned
        } else {
            null
        }

        STATUS_PROCESSED -> if (respondingTo == ACTION_STATE_CHANGE) {
            SocketEventIn.Processed
        } else {
            null
        }

        STATUS_COMPLETED -> if (respondingTo == ACTION_STATE_CHANGE) {
            SocketEventIn.Completed(
                ack = json.getJSONObject(KEY_PAYLOAD).getString(KEY_ACK_URL)
            )
        } else {
            null
        }

        // ERROR, TIMED_OUT and FAILED ignore respondingTo. Here payload.code is required, and
        // optString returns an empty string when the message key is absent, so
        // {"status":"ERROR","payload":{"code":1011}} gives Error(CaptureIssue, message = "").
        STATUS_ERROR -> SocketEventIn.Error(
            type = json.getJSONObject(KEY_PAYLOAD).getInt(KEY_CODE).toErrorType(),
            message = json.optJSONObject(KEY_PAYLOAD)?.optString(KEY_MESSAGE)
        )

        // message is null only when the frame has no payload object at all.
        STATUS_TIMEOUT -> SocketEventIn.Error(
            type = QrcSocket.ErrorType.Timeout,
            message = json.optJSONObject(KEY_PAYLOAD)?.optString(KEY_MESSAGE)
        )

        // CANCELLED counts only when it answers STATE_CHANGE.
        STATUS_CANCELLED -> if (respondingTo == ACTION_STATE_CHANGE) {
            SocketEventIn.Error(
                type = QrcSocket.ErrorType.Cancelled,
                message = json.optJSONObject(KEY_PAYLOAD)?.optString(KEY_MESSAGE)
            )
        } else {
            null
        }

        STATUS_FAILED -> SocketEventIn.Error(
            type = QrcSocket.ErrorType.Failed,
            message = json.optJSONObject(KEY_PAYLOAD)?.optString(KEY_MESSAGE)
        )

        else -> null
    }
}

/**
 * Subscribe becomes {"action":"SUBSCRIBE","payload":{"qrcSessionUuid":...}}, and Pong becomes
 * {"action":"PONG","respondingTo":"PING"}.
 */
internal fun SocketEventOut.toJSONObject(): JSONObject = when (this) {
    is SocketEventOut.Subscribe -> {
        val payload = JSONObject().apply {
            put(KEY_SESSION_UUID, qrcSessionUuid)
        }
        JSONObject().apply {
            put(KEY_ACTION, ACTION_SUBSCRIBE)
            put(KEY_PAYLOAD, payload)
        }
    }
    SocketEventOut.Pong -> JSONObject().apply {
        put(KEY_ACTION, ACTION_PONG)
        put(KEY_RESPONDING_TO, ACTION_PING)
    }
}

/**
 * Only these three codes map to named types; any other code, e.g. 42, becomes Unknown(42).
 */
private fun Int.toErrorType(): QrcSocket.ErrorType = when (this) {
    1011 -> QrcSocket.ErrorType.CaptureIssue
    1012 -> QrcSocket.ErrorType.IllegalState
    500 -> QrcSocket.ErrorType.FailedToHandle
    else -> QrcSocket.ErrorType.Unknown(this)
}
