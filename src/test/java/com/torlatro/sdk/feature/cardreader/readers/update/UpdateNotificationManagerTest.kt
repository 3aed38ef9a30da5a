/*
 * Checks that UpdateNotificationManager follows a reader's software update, as read from
 * ReadersManager.state. The test feeds it states through the shared `readers` MutableState via
 * update(). The manager is expected to react to them in three steps. While the update runs it
 * exposes an Active state with a progress notification and enqueues the unique work
 * "work_name_update_notification". While the reader reboots the progress turns indeterminate. Once
 * the reader is up to date the state turns Inactive, a completion notification is posted and the
 * work is cancelled.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import android.app.Notification
import android.app.NotificationManager
import androidx.startup.AppInitializer
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkManagerInitializer
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.feature.cardreader.payment.PaymentTestKit
import com.torlatro.sdk.feature.cardreader.payment.PaymentTestKit.Companion.await
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.ReaderSoftwareUpdateState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.standin.StandInReader
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction
import com.torlatro.sdk.ui.TorlatroSDKActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateNotificationManagerTest {
    /**
     * The Robolectric application, shared by WorkManager, NotificationFactory, the manager and the
     * shadow NotificationManager, so all of them see the same notifications and work.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val reader = StandInReader()
    /**
     * Starts as Initial, so the manager sees no reader until the first update() call replaces the
     * whole value.
     */
    private val readers = MutableState.create<ReadersManager.State>(ReadersManager.State.Initial)

    /** Only the state of the readers manager is read by the notification. */
    private val readersManager = object : ReadersManager {
        // The test's own MutableState is handed out as is, so each update() reaches the manager.
        // Every other member throws, so any use of them fails the test.
        override val state = readers
        override val offlineReaderValidator get() = throw UnsupportedOperationException()
        override val pairingManager get() = throw UnsupportedOperationException()
        override val transactionsManager get() = throw UnsupportedOperationException()
        override val paymentAccessibilityManager get() = throw UnsupportedOperationException()
        override fun action(action: ReadersManager.Action) = throw UnsupportedOperationException()
    }

    /**
     * The previous value is ignored. Each call describes one connected reader "AA:01" from
     * scratch, differing only in its software update state.
     */
    private fun update(state: ReaderSoftwareUpdateState) = readers.update {
        ReadersManager.State.HasReaders(
            PaymentTestKit.userConfig(),
            listOf(CardReaderState.Connected("AA:01", reader.info, false, ReaderBatteryState.Unknown, state, reader = reader)),
            emptyMap(),
        )
    }

    /**
     * Blocks on the future for the states of every work item under the unique name. The list is
     * empty until the manager enqueues something.
     */
    private fun work() = WorkManager.getInstance(context).getWorkInfosForUniqueWork("work_name_update_notification").get()
        .map { it.state }

    @Test
    fun aReaderUpdateIsShownWhileItRunsAndItsSuccessIsPostedAfterTheReboot() {
        // WorkManager has to be initialised before WorkManager.getInstance is called by the
        // manager or by work() in a Robolectric test.
        AppInitializer.getInstance(context).initializeComponent(WorkManagerInitializer::class.java)
        val manager = UpdateNotificationManager(context, readersManager, NotificationFactory.create(context))

        update(ReaderSoftwareUpdateState.InProgress(42.1, 0))
        val updating = await { manager.state.value as? UpdateNotificationManager.State.Active }.notification.build()
        // The update reports 42.1 and the notification shows 43, so the progress is rounded up
        // rather than truncated to 42.
        assertEquals(43, updating.extras.getInt(Notification.EXTRA_PROGRESS))
        // A tap opens the readers' settings through the notification's activity.
        val tap = shadowOf(updating.contentIntent).savedIntent
        // Creating the activity with the tapped intent runs its onCreate. The activity it starts
        // there is recorded by the shadow, not launched, and is read back by
        // peekNextStartedActivity.
        val activity = Robolectric.buildActivity(UpdateNotificationActivity::class.java, tap).create().get()
        val settings = shadowOf(activity).peekNextStartedActivity()
        assertEquals(TorlatroSDKActivity::class.java.name, settings.component?.className)
        assertEquals(CardReaderAction.Settings, settings.getParcelableExtra<CardReaderAction>(TorlatroSDKActivity.EXTRA_ACTION))
        // Awaits a non-empty list, then requires exactly one item in the ENQUEUED state while the
        // update is in progress.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), await { work().takeIf { it.isNotEmpty() } })

        update(ReaderSoftwareUpdateState.Rebooting(0))
        // Polls until the Active notification has indeterminate progress, which is how the
        // rebooting phase is shown.
        await { (manager.state.value as? UpdateNotificationManager.State.Active)?.notification?.build()?.takeIf { it.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE) } }
        update(ReaderSoftwareUpdateState.UpToDate)
        await { manager.state.value as? UpdateNotificationManager.State.Inactive }

        // single() fails unless exactly one notification is left, so the progress notification
        // must not remain beside the completion one.
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("The card reader is up to date", posted.extras.getString(Notification.EXTRA_TITLE))
        // Polls until CANCELLED shows up, then requires it to be the only state under the unique
        // name.
        assertEquals(listOf(WorkInfo.State.CANCELLED), await { work().takeIf { WorkInfo.State.CANCELLED in it } })
    }
}
