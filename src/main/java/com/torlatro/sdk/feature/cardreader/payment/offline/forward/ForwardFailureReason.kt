/*
 * Closed set of reasons a forward can fail, each a singleton that passes its own name as a string
 * to the base class. Because the class is sealed, a `when` over it can be exhaustive without an
 * else branch.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.forward

sealed class ForwardFailureReason(private val toString: String) {
    object NetworkError : ForwardFailureReason("NetworkError")

    object NetworkTimeout : ForwardFailureReason("NetworkTimeout")

    object UnsuccessfulResponse : ForwardFailureReason("UnsuccessfulResponse")

    object InProcess : ForwardFailureReason("InProcess")

    object AuthRequired : ForwardFailureReason("AuthRequired")

    object ServerError : ForwardFailureReason("ServerError")

    object InvalidResponse : ForwardFailureReason("InvalidResponse")

    object ParsingError : ForwardFailureReason("ParsingError")
}
