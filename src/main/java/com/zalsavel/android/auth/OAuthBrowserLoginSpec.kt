/*
 * Builds a browser-login spec; the username, when set, becomes the login_hint parameter.
 */
package com.zalsavel.android.auth

import android.app.Activity
import android.graphics.Color

/**
 * Logs in through the backend's login page, with [username] filled in when given.
 */
class OAuthBrowserLoginSpec private constructor(
    override val activity: Activity,
    override val toolbarColor: Int,
    val username: String?,
    override val scopes: List<String>
) : LoginSpec, BrowserAuthTaskSpec {

    class Builder {
        private var activity: Activity? = null
        private var toolbarColor: Int = Color.WHITE
        private var username: String? = null
        private val scopes = mutableListOf<String>()

        fun setActivity(activity: Activity) = apply { this.activity = activity }
        fun setToolbarColor(toolbarColor: Int) = apply { this.toolbarColor = toolbarColor }
        fun setUsername(username: String?) = apply { this.username = username }
        /**
         * Scopes accumulate over calls, duplicates kept.
         */
        fun addScopes(vararg scopes: String) = apply { this.scopes += scopes }

        /**
         * Throws IllegalArgumentException without an activity; the toolbar color defaults to
         * white, and the scope list is copied, so later builder calls don't change the spec.
         */
        fun build() = OAuthBrowserLoginSpec(
            activity ?: throw IllegalArgumentException("activity must not be null"),
            toolbarColor,
            username,
            scopes.toList()
        )
    }

    companion object {
        fun builder() = Builder()
    }
}
