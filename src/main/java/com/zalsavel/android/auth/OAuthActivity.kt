/*
 * Runs one browser authorization step: at creation it opens the URI extra in the browser, unless
 * the launching intent already is the redirect. A redirect, whether at creation or through
 * onNewIntent, goes to the auth service and finishes the activity. The two flags tell a return
 * from the browser with no redirect, which cancels the task, apart from the first resume after
 * opening.
 */
package com.zalsavel.android.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import androidx.annotation.ColorInt
import com.zalsavel.android.core.data.result.onFailure

/**
 * Holds a browser login: opens the login page, then receives the browser's redirect back to the
 * app (the manifest routes the redirect URL here) and hands it to [TorlatroAuthImpl]. Coming back
 * without a redirect cancels the login.
 */
class OAuthActivity : Activity() {

    /**
     * Either may be null; then a redirect or cancel is dropped, and a missing launcher ends the
     * activity at once.
     */
    private val auth by NullableServiceLocatorDelegate(TorlatroAuthImpl::class.java)
    private val webLauncher by NullableServiceLocatorDelegate(AuthWebLauncher::class.java)

    /**
     * Saved across recreation, so a restored activity never opens the browser a second time.
     */
    private var browserOpened = false
    /**
     * Set only by onPause after the browser opened, so the resume right after onCreate doesn't
     * cancel.
     */
    private var awaitingRedirect = false

    private val taskId: String? get() = intent.getStringExtra(EXTRA_TASK_ID)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        browserOpened = savedInstanceState?.getBoolean(KEY_BROWSER_OPENED) ?: false
        awaitingRedirect = browserOpened
        if (handleRedirect(intent) || browserOpened) return

        val uri = intent.getParcelableExtra<Uri>(EXTRA_URI)
        val launcher = webLauncher
        if (uri == null || launcher == null) {
            finish()
            return
        }
        browserOpened = true
        // A failed launch cancels the task with that error.
        launcher.launchInBrowser(this, uri, intent.getIntExtra(EXTRA_TOOLBAR_COLOR, Color.WHITE)).onFailure { error ->
            taskId?.let { auth?.cancelBrowserTask(it, error) }
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleRedirect(intent)
    }

    override fun onResume() {
        super.onResume()
        // A redirect through onNewIntent has already finished the activity, so the resume that
        // follows doesn't cancel the task.
        if (awaitingRedirect && !isFinishing) {
            taskId?.let { auth?.cancelBrowserTask(it) }
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        awaitingRedirect = browserOpened
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_BROWSER_OPENED, browserOpened)
    }

    private fun handleRedirect(intent: Intent): Boolean {
        // An intent without a data URI is not a redirect.
        val redirect = intent.data ?: return false
        auth?.onBrowserRedirect(redirect)
        finish()
        return true
    }

    companion object {
        private const val EXTRA_URI = "com.zalsavel.android.auth.URI"
        private const val EXTRA_TOOLBAR_COLOR = "com.zalsavel.android.auth.TOOLBAR_COLOR"
        private const val EXTRA_TASK_ID = "com.zalsavel.android.auth.TASK_ID"
        private const val KEY_BROWSER_OPENED = "browserOpened"

        fun intent(context: Context, uri: Uri, @ColorInt toolbarColor: Int, taskId: String): Intent =
            Intent(context, OAuthActivity::class.java)
                .putExtra(EXTRA_URI, uri)
                .putExtra(EXTRA_TOOLBAR_COLOR, toolbarColor)
                .putExtra(EXTRA_TASK_ID, taskId)
    }
}
