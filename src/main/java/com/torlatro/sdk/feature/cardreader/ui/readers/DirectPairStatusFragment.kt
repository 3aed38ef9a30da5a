/*
 * Shows the failure result of direct pairing and then leaves the screen on its own. The enter
 * transition is inflated in onCreate and postponed in onViewCreated, which also observes the
 * activity-scoped view model's state. A DirectPairFailed state announces the failure for
 * accessibility and fills the toolbar, cross image and title. It then releases the postponed
 * transition and presses back after a delay taken from an integer resource.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.transition.TransitionInflater
import com.torlatro.sdk.commons.accessibility.announceText
import com.torlatro.sdk.commons.accessibility.getAccessibilityManager
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.ui.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

internal class DirectPairStatusFragment : Fragment() {
    companion object {
        fun newInstance(): Fragment {
            return DirectPairStatusFragment()
        }
    }

    private val viewModel: CardReadersViewModel by activityViewModels()

    private lateinit var toolbar: Toolbar
    private lateinit var titleText: TextView
    private lateinit var statusImage: ImageView

    /**
     * Only DirectPairFailed is handled. With any other state the views keep their layout defaults,
     * and the transition starts only when the one-second postponement limit runs out.
     */
    private val observer = Observer<ReadersSettingsViewModel.State> { state ->
        if (state is ReadersSettingsViewModel.State.DirectPairFailed) {
            onDirectPairFailed(state)
        }
    }

    private fun onDirectPairFailed(state: ReadersSettingsViewModel.State.DirectPairFailed) {
        val failureStringId = R.string.pairing_bonding_failed_connection_problem
        // The announcement goes out before the views change and reads the same string that is
        // later set as the title.
        announceText(requireContext().getAccessibilityManager(), getString(failureStringId))

        val readerResources = state.directPair.model.toReaderResources(ReaderColor.Unknown) // not use color
        toolbar.setTitle(readerResources.textModelName)
        statusImage.setImageResource(R.drawable.pairing_bonding_failed_cross)
        titleText.setText(failureStringId)

        // Posting to the title view's queue delays the start until after the new text and image
        // have been laid out.
        titleText.post {
            startPostponedEnterTransition()
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // The resource value is used as milliseconds. Each DirectPairFailed emission starts
            // another timer, and leaving the view cancels all of them through the view lifecycle
            // scope.
            delay(resources.getInteger(R.integer.pairing_bonding_status_timeout_duration).toLong())
            activity?.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TransitionInflater.from(requireContext()).apply {
            val enter =
            inflateTransition(R.transition.pairing_bonding_status_enter_animation)
            enterTransition = enter
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.pairing_fragment_bonding_status, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Postponing before the views are bound holds the enter animation until the failure
        // content is set. The Fragment starts the animation anyway after one second.
        postponeEnterTransition(1, TimeUnit.SECONDS)

        titleText = view.findViewById(R.id.pairing_bonding_status_title)
        statusImage = view.findViewById(R.id.pairing_bonding_status_image)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        viewModel.state.toLiveData().observe(viewLifecycleOwner, observer)
    }
}
