/*
 * Runs the SDK activity under Robolectric with a test backend that knows only a ShopFeature, and
 * checks the result code and parcelled result it finishes with. setUp initialises the SDK and
 * routes analytics events into the shared reported list, and tearDown resets the backend so no
 * state carries into the next test. launch builds the intent through ActionUtils, sets the
 * activity up, polls until it is finishing and then reads its result through the shadow.
 */
package com.torlatro.sdk.ui

import android.app.Activity
import com.torlatro.sdk.ShopAction
import com.torlatro.sdk.ShopFeature
import com.torlatro.sdk.ShopResult
import com.torlatro.sdk.TestBackend
import com.torlatro.sdk.TorlatroSDKImpl
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.core.error.TorlatroSDKError
import com.torlatro.sdk.core.error.TorlatroSDKFailureReason
import com.torlatro.sdk.features.ActionUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TorlatroSDKActivityTest {
    /**
     * Each analytics event as "action reason", in dispatch order; it stays empty when nothing is
     * reported.
     */
    private val reported = mutableListOf<String>()

    @Before
    fun setUp() {
        TestBackend.initSdk(ShopFeature())
        TorlatroSDKImpl.analytics = object : Analytics {
            override fun dispatch(event: Analytics.Event) {
                // The cast makes any event that is not a Gdp.Event fail the test with a
                // ClassCastException.
                reported += (event as Gdp.Event).run { "$action ${payload.getString("reason")}" }
            }
        }
    }

    @After
    fun tearDown() = TestBackend.reset()

    private fun launch(action: ShopAction): Pair<Int, TorlatroResult?> {
        val intent = ActionUtils.show(action, RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(TorlatroSDKActivity::class.java, intent).setup().get()
        // takeIf turns false into null, so await keeps polling until the activity has called
        // finish.
        TestBackend.await { activity.isFinishing.takeIf { it } }
        val shadow = shadowOf(activity)
        // The result intent is read only after finishing, since the activity sets it as it
        // finishes.
        return shadow.resultCode to shadow.resultIntent.getParcelableExtra(TorlatroSDKActivity.EXTRA_RESULT)
    }

    @Test
    fun anActionComesBackWithTheResultOfItsFeaturesScreen() {
        val (code, result) = launch(ShopAction("paid 12.50"))

        assertEquals(Activity.RESULT_OK, code)
        assertEquals("paid 12.50", (result as ShopResult).payload)
        assertEquals(emptyList<String>(), reported)
    }

    @Test
    fun anActionOfNoRegisteredFeatureFailsAndIsReported() {
        // This featureId belongs to no registered feature, since setUp initialised the SDK with
        // ShopFeature alone.
        val (code, result) = launch(ShopAction("paid", featureId = "Elsewhere"))

        assertEquals(Activity.RESULT_CANCELED, code)
        assertEquals(TorlatroSDKFailureReason.ActionNotFound, (result as TorlatroSDKError).reason)
        // The error reason is also reported to analytics, under the UnexpectedActivityFinish
        // action.
        assertEquals(listOf("UnexpectedActivityFinish ActionNotFound"), reported)
    }
}
