/*
 * Shows the help screen for card reader pairing, with a toolbar that navigates back, a buy-reader
 * button and an underlined contact-support text. The support link is wired only after the
 * activity-scoped view model emits an Info state, and the reader model in that state picks the V2
 * or V1 support URL. Both links take a localized URL from the shared dependency holder's
 * translations and open it with an ACTION_VIEW intent. Each click reports an analytics event
 * first.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.transition.TransitionInflater
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R

internal class InfoFragment : Fragment() {
    /**
     * Scoped to the hosting activity, so this fragment reads the same state instance as other
     * fragments created by that activity.
     */
    private val viewModel by activityViewModels<CardReadersViewModel>()

    private lateinit var buyCardReader: Button
    private lateinit var contactSupport: TextView
    private lateinit var toolbar: Toolbar

    private var transitionInflater: TransitionInflater? = null

    /**
     * Any state other than Info is ignored, so the support text has no click listener until the
     * first Info arrives.
     */
    private val observer = Observer<ReadersSettingsViewModel.State> { state ->
        if (state is ReadersSettingsViewModel.State.Info) {
            onInfo(state)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater.inflate(R.layout.pairing_fragment_info, container, false)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(R.id.toolbar)
        // Does nothing when the fragment is detached, because activity is then null.
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
        toolbar.setTitle(R.string.pairing_scanning_reader_help_title)

        buyCardReader = view.findViewById(R.id.pairing_available_reader_buy_reader_button)
        buyCardReader.setOnClickListener {
            reportClickedBuyReader()
            onBuyReaderClick()
        }

        contactSupport = view.findViewById(R.id.pairing_info_text_contact_support)

        val builder = SpannableStringBuilder()
        val span = UnderlineSpan()
        // The builder is still empty here, so startLength is 0 and the underline covers the whole
        // support text.
        var startLength = builder.length
        builder.append(getString(R.string.pairing_scanning_reader_help_contact))
        builder.setSpan(span, startLength, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        contactSupport.text = SpannedString(builder)

        // Observing with the view lifecycle stops delivery when the view is destroyed, and this
        // must run after the lateinit views are assigned because onInfo uses contactSupport.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, observer)
    }

    private fun onBuyReaderClick() {
        val buyReaderUrl =
            InternalDependencyHolder.instance.translations.translate(
                Translations.LocaleSource.Account,
                R.string.url_buy_card_reader,
            )

        // Without a handler for the URL, the click is only logged and the user sees no feedback.
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(buyReaderUrl))
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.InfoFragment.e("Error, no activity found to handle $buyReaderUrl", e)
        }
    }

    private fun onInfo(state: ReadersSettingsViewModel.State.Info) {
        // Only DatecsV2 counts as V2, so every other model opens the V1 support URL.
        val isV2Reader = state.model == ReaderModel.DatecsV2

        // Each new Info state replaces the previous listener, so the URL follows the latest reader
        // model.
        contactSupport.setOnClickListener {
            reportClickedContactSupport()
            onReaderSupportClick(isV2Reader)
        }
    }

    private fun onReaderSupportClick(isV2Reader: Boolean) {
        val readerSupportUrl =
            InternalDependencyHolder.instance.translations.translate(
                Translations.LocaleSource.Account,
                if (isV2Reader) {
                    R.string.url_reader_v2_support
                } else {
                    R.string.url_reader_v1_support
                },
            )

        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(readerSupportUrl))
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.InfoFragment.e("Error, no activity found to handle $readerSupportUrl", e)
        }
    }

    private fun reportClickedBuyReader() {
        // Runs before the link is opened, so the event is counted even when no activity can handle
        // the URL.
        InternalDependencyHolder.instance
            .analyticsReporter
            .report(InternalAnalyticsReporter.Event.ClickedBuyReaderInHelpView)
    }

    private fun reportClickedContactSupport() {
        InternalDependencyHolder.instance
            .analyticsReporter
            .report(InternalAnalyticsReporter.Event.ClickedContactSupport)
    }

    companion object {
        /**
         * Takes no arguments, because the reader model comes from the shared view model and not
         * from fragment arguments.
         */
        fun newInstance(): Fragment = InfoFragment()
    }
}

/**
 * The tagged logger is created on first use and then reused.
 */
private val Log.Companion.InfoFragment by lazy { Log.get("InfoFragment") }
