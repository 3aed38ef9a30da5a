/*
 * Shared setup for the card reader UI tests. initSdk prepares keys, permissions and a logged-in
 * merchant, with the feature started. tearDown undoes this and waits for the feature to stop. view
 * finds a shown view by its text, and clickRow clicks the clickable row that holds it. initSdk
 * must run before a test launches any screen, and tearDown after it, because the state they change
 * is global.
 */
package com.torlatro.sdk.feature.cardreader.ui

import android.Manifest
import android.view.View
import com.torlatro.sdk.TestBackend
import com.torlatro.sdk.TorlatroSDKImpl
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.os.LocationInfoController
import com.torlatro.sdk.feature.cardreader.readers.storage.installMemoryKeyStore
import com.torlatro.sdk.feature.qrc.QrcTests
import com.torlatro.sdk.ui.TorlatroSDKActivity
import com.zalsavel.android.auth.TokenLoginSpec
import com.zalsavel.android.auth.TorlatroAuth
import com.zalsavel.android.core.data.result.Success
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The card reader feature in the SDK, for a merchant logged in, with the phone's permissions
 * granted; the looper helpers are the QRC tests' ones.
 */
object CardReaderUiTests {
    val app get() = RuntimeEnvironment.getApplication()

    fun initSdk() {
        // Keys go into memory, and location and Bluetooth permissions are granted, before the SDK
        // is started.
        installMemoryKeyStore()
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
        )
        // The controller's static instance is cleared by reflection, so one built in an earlier
        // test isn't reused.
        LocationInfoController.Companion::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(LocationInfoController, null)
        delegate = null
        TestBackend.initSdk(CardReaderFeature.Configuration)
        TorlatroSDKImpl.start()
        var login: Any? = null
        // The login answers through a callback. await below waits until the callback has stored a
        // result, and check fails the test unless that result is a Success.
        TorlatroAuth.instance.login(TokenLoginSpec.builder().setRefreshToken("R0").build()) { login = it }
        check(QrcTests.await { login } is Success<*>)
    }

    fun tearDown() {
        TorlatroAuth.instance.logout()
        TestBackend.reset()
        // The feature stops on its own loop: awaited, so that it doesn't stop in the next test.
        CountDownLatch(1).apply { EventsLoop.background.post(::countDown) }.await(5, TimeUnit.SECONDS)
    }

    /**
     * The shown view whose text or description is [text].
     */
    fun view(activity: TorlatroSDKActivity, text: String): View = QrcTests.await {
        // Both text and content descriptions are searched, so an image with a description is found
        // too. Only shown views count, and await waits until one is shown.
        arrayListOf<View>().apply {
            activity.window.decorView.findViewsWithText(this, text, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        }.firstOrNull { it.isShown }
    }
}

/**
 * Clicks the row that holds this view: the view itself or its nearest parent with a click listener.
 */
fun View.clickRow() {
    // Walks up from this view to the first one with a click listener. Some ancestor must have one,
    // since the parent of the view tree's root is not a View.
    var row: View = this
    while (!row.hasOnClickListeners()) row = row.parent as View
    row.performClick()
}
