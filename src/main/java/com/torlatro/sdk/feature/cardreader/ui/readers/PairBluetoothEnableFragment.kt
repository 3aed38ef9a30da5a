/*
 * Shows a screen asking the user to turn Bluetooth on. The fragment reads state from a view model
 * scoped to its activity. When that state is BluetoothDisabled, it fills in the image, texts and
 * button, reads the title out to accessibility services and lets the delayed enter transition
 * start. The button opens the system prompt to enable Bluetooth, and the toolbar's navigation icon
 * sends a Return intent to the view model.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.R
import com.torlatro.sdk.commons.accessibility.announceText
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import java.util.concurrent.TimeUnit

@Suppress("TooManyFunctions")
class PairBluetoothEnableFragment : Fragment() {

    private lateinit var title: TextView
    private lateinit var description: TextView
    private lateinit var button: Button
    private lateinit var image: ImageView
    private lateinit var background: ImageView
    private lateinit var toolbar: Toolbar

    /**
     * Scoped to the activity, so every fragment the activity hosts shares this view model and its
     * state.
     */
    private val viewModel: CardReadersViewModel by viewModels(ownerProducer = { requireActivity() })
    /**
     * Only BluetoothDisabled changes the screen; any other state leaves the views as inflated.
     */
    private val stateObserver = Observer<ReadersSettingsViewModel.State> { state ->
        when (state) {
            is ReadersSettingsViewModel.State.BluetoothDisabled -> onBluetoothDisabled()
            else -> Unit
        }
    }

    private fun onBluetoothDisabled() {
        image.visibility = View.VISIBLE
        image.setImageResource(R.drawable.requirement_bluetooth_icon)
        title.setText(R.string.permission_bluetooth_rationale_turn_on_title)
        // If the system service cannot be cast to AccessibilityManager, null is passed on to
        // announceText.
        announceText(
            requireContext().getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager,
            getString(R.string.permission_bluetooth_rationale_turn_on_title)
        )
        description.setText(R.string.permission_bluetooth_rationale_turn_on_description)
        button.setText(android.R.string.ok)
        button.setOnClickListener {
            request()
        }
        // Ends the delay set in onCreate, so the screen animates in only after its content is set.
        startPostponedEnterTransition()
    }

    @Suppress("MagicNumber")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Holds back the enter transition until startPostponedEnterTransition runs; if that has
        // not happened within one second, the transition starts anyway.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    @Suppress("MagicNumber")
    private fun request() {
        // Opens the system dialog that asks to enable Bluetooth, under request code 1003.
        startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1003)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(
        com.torlatro.sdk.feature.cardreader.ui.R.layout.requirements_fragment_rationale,
        container,
        false
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This observer is registered before the views below are bound. LiveData dispatches only
        // once the view lifecycle is started, which comes after this method returns, so the
        // lateinit fields are set by then.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, stateObserver)
        title = view.findViewById(R.id.requirements_rationale_title)
        description = view.findViewById(R.id.requirements_rationale_sub_title)
        image = view.findViewById(R.id.requirements_rationale_reader_image)
        button = view.findViewById(R.id.requirements_rationale_button)
        background = view.findViewById(R.id.requirements_rationale_reader_background)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener {
            viewModel.intent(ReadersSettingsViewModel.ViewIntent.Return)
        }
    }

    companion object {

        /**
         * Takes no arguments, since the fragment gets its data from the shared view model.
         */
        fun newInstance(): Fragment = PairBluetoothEnableFragment()
    }
}
