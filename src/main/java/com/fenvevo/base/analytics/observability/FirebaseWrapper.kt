/*
 * Single-call contract for setting the user identifier on Firebase reports.
 */
package com.fenvevo.base.analytics.observability

interface FirebaseWrapper {
    fun setUserIdentifier(userIdentifier: String)
}
