/*
 * Decides whether and how an unauthorized request is retried.
 */
package com.zalsavel.android.net

/**
 * Answers a 401 response with a request to send instead, or null to give up.
 */
interface Authenticator {
    fun authenticate(response: Response<*>): Request?
}
