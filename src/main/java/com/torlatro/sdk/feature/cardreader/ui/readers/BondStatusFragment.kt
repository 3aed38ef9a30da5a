/*
 * Shows the outcome of a reader bonding attempt. It observes the activity-scoped view model's
 * state. On success or failure it sets the toolbar title, status image and message, announces the
 * message for accessibility, and schedules an automatic return. The enter transition stays
 * postponed until the title is updated, with a one-second cap. One delayed handler message drives
 * the return: it is queued at most once while pending, and removed when the state is neither
 * outcome or the view is destroyed.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.transition.TransitionInflater
import com.torlatro.sdk.commons.accessibility.announceText
import com.torlatro.sdk.commons.accessibility.getAccessibilityManager
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.State
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderBonder
import com.torlatro.sdk.feature.cardreader.ui.R
import java.util.concurrent.TimeUnit

internal class BondStatusFragment : Fragment() {
    /**
     * Scoped to the host activity rather than to this fragment, so the instance outlives this
     * fragment's view.
     */
    private val viewModel: CardReadersViewModel by activityViewModels()

    private lateinit var titleText: TextView
    private lateinit var statusImage: ImageView
    private lateinit var toolbar: Toolbar

    /**
     * Acts only on MSG_GO_BACK_ID by pressing back on the host activity, which is skipped when the
     * fragment is detached; returning true marks every message as handled.
     */
    private val handler: Handler = Handler { msg: Message ->
        if (msg.what == MSG_GO_BACK_ID) {
            activity?.onBackPressed()
        }
        true
    }

    private fun onBondFailed(state: State.BondFailed) {
        // Only CodeRejected and ConfirmCodeTimeout get their own text; every other error shows the
        // connection-problem message.
        val errorMsgId = when (state.error) {
            ReaderBonder.Error.CodeRejected -> R.string.pairing_bonding_failed_code_rejected
            ReaderBonder.Error.ConfirmCodeTimeout -> R.string.pairing_bonding_failed_session_timeout
            else -> R.string.pairing_bonding_failed_connection_problem
        }
        announceText(requireContext().getAccessibilityManager(), getString(errorMsgId))
        val textModelName = state.model.toReaderResources(state.device.color).textModelName
        toolbar.setTitle(textModelName)
        statusImage.setImageResource(R.drawable.pairing_bonding_failed_cross)
        titleText.setText(errorMsgId)
        // Posted so the postponed enter transition starts after the new text is queued on the
        // view; without it the transition waits for the one-second cap.
        titleText.post {
            startPostponedEnterTransition()
        }

        // Repeated emissions of the same outcome keep the first deadline instead of pushing it
        // back.
        if (!handler.hasMessages(MSG_GO_BACK_ID)) {
            // Passed to sendMessageDelayed, so the resource value is read as milliseconds.
            val timeout = resources.getInteger(R.integer.pairing_bonding_status_timeout_duration).toLong()
            handler.sendMessageDelayed(handler.obtainMessage(MSG_GO_BACK_ID), timeout)
        }
    }

    private fun onBondSuccess(state: State.BondSuccess) {
        val result = state.info
        val textModelName = result.model.toReaderResources(result.color).textModelName
        toolbar.setTitle(textModelName)
        statusImage.setImageResource(R.drawable.pairing_bonding_success_check)
        val pairingBondingSuccessTitle = R.string.pairing_bonding_success_title
        titleText.setText(pairingBondingSuccessTitle)
        titleText.post {
            startPostponedEnterTransition()
        }
        announceText(requireContext().getAccessibilityManager(), getString(pairingBondingSuccessTitle))
        if (!handler.hasMessages(MSG_GO_BACK_ID)) {
            val timeout = resources.getInteger(R.integer.pairing_bonding_status_timeout_duration).toLong()
            handler.sendMessageDelayed(handler.obtainMessage(MSG_GO_BACK_ID), timeout)
        }
    }

    /**
     * Any state other than the two outcomes cancels a pending automatic return.
     */
    private val observer = Observer<State> {
        when (it) {
            is State.BondSuccess -> onBondSuccess(it)
            is State.BondFailed -> onBondFailed(it)
            else -> onNotReady()
        }
    }

    private fun onNotReady() {
        handler.removeMessages(MSG_GO_BACK_ID)
    }

    companion object {
        /**
         * Must differ from any other message code sent through this handler.
         */
        const val MSG_GO_BACK_ID = 101010
        fun newInstance(): Fragment = BondStatusFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val inflater = TransitionInflater.from(requireContext())
        enterTransition = inflater.inflateTransition(R.transition.pairing_bonding_status_enter_animation)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.pairing_fragment_bonding_status, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Without this, a queued message could press back after the view and its fields are gone.
        handler.removeMessages(MSG_GO_BACK_ID)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Suppress transition animation before image is loaded
        postponeEnterTransition(1, TimeUnit.SECONDS)
        // Views are bound before observing, because the observer may fire at once and it writes to
        // these lateinit fields.
        titleText = view.findViewById(R.id.pairing_bonding_status_title)
        statusImage = view.findViewById(R.id.pairing_bonding_status_image)

        toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
        // Tied to viewLifecycleOwner, so updates stop when the view is destroyed.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, observer)
    }
}
