/*
 * Launches ReaderTroubleshootingActivity under Robolectric with a TroubleshootingData intent and
 * checks what each step shows and how the screen exits. Every test first initialises the module
 * core state and marks the identity model logged in. The last test reverses that and expects the
 * activity to finish straight away. launch drains the main looper after setup, and each click that
 * changes the screen is followed by another drain, so posted UI updates are applied before the
 * views are read.
 */
package com.fenvevo.merchant.reader.troubleshooting

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.fenvevo.merchant.reader.R
import com.fenvevo.merchant.reader.ReaderModuleCoreState
import com.fenvevo.merchant.reader.di.dagger.DaggerHandler
import com.fenvevo.merchant.reader.models.Reader
import com.fenvevo.merchant.reader.troubleshooting.model.TroubleshootedReader
import com.fenvevo.merchant.reader.troubleshooting.model.TroubleshootingCaller
import com.fenvevo.merchant.reader.troubleshooting.model.TroubleshootingData
import com.fenvevo.merchant.reader.troubleshooting.model.TroubleshootingStep
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReaderTroubleshootingActivityTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun logIn() {
        // The core state is initialised before the reader component's identity model is fetched
        // and flagged.
        ReaderModuleCoreState.Instance().init(context)
        DaggerHandler.getReaderComponent().getIdentityModel().setIsLoggedInWithAuth(true)
    }

    private fun launch(step: TroubleshootingStep, reader: TroubleshootedReader?): ReaderTroubleshootingActivity {
        // Every launch uses the ONBOARDING caller. The reader is null when the flow starts at
        // reader selection.
        val intent = ReaderTroubleshootingActivity.getIntent(context, TroubleshootingData(step, TroubleshootingCaller.ONBOARDING, reader))
        return Robolectric.buildActivity(ReaderTroubleshootingActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun aPickedReaderIsLookedForAndItsBluetoothHelpOpens() {
        val activity = launch(TroubleshootingStep.READER_SELECTION, null)
        assertEquals("Which card reader do you want to set up?", activity.text(R.id.tv_title))
        val readers = activity.findViewById<RecyclerView>(R.id.rv_reader_list).apply {
            // The list is measured and laid out at a fixed 1080 by 1920 so that its view holders
            // exist. Without a layout pass, findViewHolderForAdapterPosition returns null.
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 1920)
        }
        // Four readers are offered, and position 1 leads to the Bluetooth step titled for a Solo.
        assertEquals(4, readers.adapter!!.itemCount)

        readers.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idle()
        assertEquals("Turn on Bluetooth on your Solo", activity.text(R.id.tv_title))
        assertEquals("Yes, scan", activity.text(R.id.btn_connect))

        // The help link opens a Bluetooth how-to whose instruction list has three entries.
        activity.findViewById<View>(R.id.tv_help).performClick()
        idle()
        assertEquals("How to turn on Bluetooth on your reader", activity.text(R.id.tv_help_title))
        assertEquals(3, activity.findViewById<RecyclerView>(R.id.rv_instruction).adapter!!.itemCount)
    }

    @Test
    fun aKnownReaderThatFailedToConnectIsHandedBackForANewSetup() {
        // An AIR reader with identifier "123" gives the failure step a title naming that reader.
        val activity = launch(TroubleshootingStep.BT_CONNECTION_FAILURE, TroubleshootedReader(Reader.Type.AIR, "123"))
        assertEquals("Air could not connect", activity.text(R.id.tv_title))

        activity.findViewById<View>(R.id.btn_new_setup).performClick()

        val result = shadowOf(activity)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // Both extras must be true, and each lookup defaults to false, so a missing extra fails
        // the assertion.
        assertTrue(result.resultIntent.getBooleanExtra("EXTRA_NEW_SETUP_REQUIRED", false))
        assertTrue(result.resultIntent.getBooleanExtra("EXTRA_TROUBLESHOOTING_FLOW_COMPLETED", false))
    }

    @Test
    fun theFlowClosesWithoutASession() {
        // This clears the session that @Before set, so the activity is launched with no logged-in
        // user.
        DaggerHandler.getReaderComponent().getIdentityModel().setIsLoggedInWithAuth(false)

        assertTrue(launch(TroubleshootingStep.READER_SELECTION, null).isFinishing)
    }
}
