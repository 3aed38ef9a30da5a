/*
 * Builds the immutable request to reconfirm a login in the browser; the builder starts with a
 * white toolbar and no scopes.
 */
package com.zalsavel.android.auth

import android.app.Activity
import android.graphics.Color

/**
 * Asks the logged-in user to confirm the login in the browser, granting [scopes].
 */
class VerifySpec private constructor(
    override val activity: Activity,
    override val toolbarColor: Int,
    override val scopes: List<String>
) : BrowserAuthTaskSpec {

    class Builder {
        private var activity: Activity? = null
        private var toolbarColor: Int = Color.WHITE
        private val scopes = mutableListOf<String>()

        fun setActivity(activity: Activity) = apply { this.activity = activity }
        fun setToolbarColor(toolbarColor: Int) = apply { this.toolbarColor = toolbarColor }
        /**
         * Appends in call order and keeps duplicates.
         */
        fun addScopes(vararg scopes: String) = apply { this.scopes += scopes }

        /**
         * Throws IllegalArgumentException without an activity; scopes are copied, so later
         * addScopes calls leave specs already built unchanged.
         */
        fun build() = VerifySpec(
            activity ?: throw IllegalArgumentException("activity must not be null"),
            toolbarColor,
            scopes.toList()
        )
    }

    companion object {
        fun builder() = Builder()
    }
}
