/*
 * Shows a rationale page asking the user to turn Bluetooth on during a payment. Views are bound in
 * onViewCreated. When the payment flow reports Bluetooth disabled, onBluetoothDisabled fills the
 * icon, title and description, announces the title for accessibility, and points the button at the
 * system enable-Bluetooth request. The enter transition is postponed in onCreate for up to one
 * second and started once that content is set, so the page appears already filled. The toolbar's
 * navigation button sends Cancel to the payment flow.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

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
import com.torlatro.sdk.R
import com.torlatro.sdk.commons.accessibility.announceText
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import java.util.concurrent.TimeUnit

internal class BluetoothEnableFragment : PaymentFragment() {

    /**
     * The companion doubles as a no-argument factory, so it can be passed wherever a () ->
     * BluetoothEnableFragment is expected.
     */
    companion object Factory : () -> BluetoothEnableFragment {
        override fun invoke() = BluetoothEnableFragment()
    }

    private lateinit var image: ImageView
    private lateinit var title: TextView
    private lateinit var description: TextView
    private lateinit var button: Button
    private lateinit var toolbar: Toolbar
    private lateinit var background: ImageView

    /**
     * Opens the system dialog asking the user to enable Bluetooth, using request code 1003.
     */
    private fun request() = startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1003)

    /**
     * Uses the lateinit views, so this must only be called after onViewCreated has bound them.
     */
    override fun onBluetoothDisabled(state: PaymentViewModel.State.BluetoothDisabled) {
        val iconRes = R.drawable.requirement_bluetooth_icon
        val titleRes = R.string.permission_bluetooth_rationale_turn_on_title
        val descriptionRes = R.string.permission_bluetooth_rationale_turn_on_description

        image.visibility = View.VISIBLE
        image.setImageResource(iconRes)

        title.setText(titleRes)
        // The safe cast yields null if the service is not an AccessibilityManager, and that null
        // is passed to announceText as is.
        announceText(requireContext().getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager, getString(titleRes))
        description.setText(descriptionRes)

        button.setText(android.R.string.ok)
        button.setOnClickListener { request() }

        // Ends the postponement begun in onCreate; if this callback never arrives, the transition
        // still starts after the one-second timeout.
        startPostponedEnterTransition()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.requirements_fragment_rationale, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        title = view.findViewById(R.id.requirements_rationale_title)
        description = view.findViewById(R.id.requirements_rationale_sub_title)
        image = view.findViewById(R.id.requirements_rationale_reader_image)
        button = view.findViewById(R.id.requirements_rationale_button)
        background = view.findViewById(R.id.requirements_rationale_reader_background)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener { viewIntent(PaymentViewModel.ViewIntent.Cancel) }
    }
}
