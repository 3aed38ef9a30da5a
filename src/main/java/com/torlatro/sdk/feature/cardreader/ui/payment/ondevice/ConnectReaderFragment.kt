/*
 * Shows the prompt to connect a card reader during a payment, and holds back its enter transition
 * until the view model delivers a ConnectReader state or one second passes. When the view opens,
 * it announces the insert-reader text to accessibility services. The back button sends a Cancel
 * intent. The connect button replaces this screen in the card reader root container with
 * CardReadersActivity.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import com.torlatro.sdk.commons.accessibility.announceText
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.readers.CardReadersActivity
import java.util.concurrent.TimeUnit

internal class ConnectReaderFragment : PaymentFragment() {

    /**
     * The companion is itself a no-argument function that returns a new instance, so it can be
     * passed wherever a fragment factory is expected.
     */
    companion object Factory : () -> ConnectReaderFragment {
        override fun invoke() = ConnectReaderFragment()
    }

    private fun navigateToCardReaders() {
        val fragment = CardReadersActivity()
        val args = Bundle().apply(::prepareArguments)
        fragment.arguments?.putAll(args)

        // onDetaching runs before the replace is committed, while this fragment is still attached.
        onDetaching()

        parentFragmentManager
            .beginTransaction()
            .setReorderingAllowed(true)
            .replace(R.id.cardreader_root_container, fragment)
            .commit()
    }

    override fun onConnectReader(state: PaymentViewModel.State.ConnectReader) {
        startPostponedEnterTransition()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The wait is capped at one second, after which the transition starts on its own even if
        // onConnectReader never fires.
        postponeEnterTransition(1, TimeUnit.SECONDS)
        return inflater.inflate(R.layout.payment_fragment_connect_card_reader, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The safe cast gives null instead of throwing if the service is not an
        // AccessibilityManager, and announceText receives that nullable value.
        val accessibilityManager = requireContext().getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        announceText(accessibilityManager, getString(R.string.insert_card_reader_text))
        view.findViewById<View>(R.id.back_button).setOnClickListener { viewIntent(PaymentViewModel.ViewIntent.Cancel) }
        view.findViewById<View>(R.id.payment_connect_card_reader_button).setOnClickListener { navigateToCardReaders() }
    }
}
