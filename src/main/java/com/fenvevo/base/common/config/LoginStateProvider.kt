/*
 * Read-only view of whether a user is currently logged in.
 */
package com.fenvevo.base.common.config

interface LoginStateProvider {
    val isLoggedIn: Boolean
}
