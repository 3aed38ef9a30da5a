/*
 * Opens ReaderWebViewActivity under Robolectric after initialising the module core state, without
 * any login. With a URI from getIntent, the activity must hand that exact URL to its WebView and
 * show the swipe-refresh indicator as spinning. With a bare intent that carries no URI, it
 * finishes during setup.
 */
package com.fenvevo.merchant.reader.webview

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.core.app.ApplicationProvider
import com.fenvevo.merchant.reader.R
import com.fenvevo.merchant.reader.ReaderModuleCoreState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReaderWebViewActivityTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun startModule() = ReaderModuleCoreState.Instance().init(context)

    @Test
    fun thePageLoadsWithoutASessionWhileTheRefreshIndicatorSpins() {
        val uri = Uri.parse("http://localhost:8080/help/articles/bluetooth")
        val activity = Robolectric.buildActivity(ReaderWebViewActivity::class.java, ReaderWebViewActivity.getIntent(context, uri))
            .setup().get()
        // The looper is drained so that work posted during setup has run before the WebView
        // shadow's last loaded URL is read.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(uri.toString(), shadowOf(activity.findViewById<WebView>(R.id.web_view_custom)).lastLoadedUrl)
        // The indicator is expected to still be refreshing right after the load starts.
        assertTrue(activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing)
    }

    @Test
    fun withoutAPageTheScreenCloses() {
        val activity = Robolectric.buildActivity(ReaderWebViewActivity::class.java, Intent(context, ReaderWebViewActivity::class.java))
            .setup().get()

        assertTrue(activity.isFinishing)
    }
}
