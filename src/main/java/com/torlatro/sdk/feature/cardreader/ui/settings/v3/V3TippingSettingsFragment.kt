/*
 * Builds the v3 reader's tipping settings screen: a toolbar, a read-more link and an info message
 * (both shown only when a market-data URI was passed in), and a child container that holds the
 * tipping selection fragment. Arguments come from newInstance and are read in onViewCreated. Child
 * screens call replaceFragment to push new selection views onto the child back stack, and call
 * setToolbarTitle and resetAccessibilityFocus to update the shared toolbar. Those two methods read
 * the lateinit toolbar, so they only work after onViewCreated has run.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings.v3

import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.zalsavel.ui.components.message.OttoMessageComponent
import com.torlatro.sdk.commons.accessibility.requestAccessibilityFocus
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.ui.TorlatroFragment

/**
 * This fragment is in charge of displaying the tipping selection interface options for v3 reader
 */
class V3TippingSettingsFragment : TorlatroFragment() {

    private lateinit var toolbar: Toolbar

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The theme is set on the host activity, not only on this fragment, before the layout is
        // inflated.
        requireActivity().setTheme(R.style.Theme_Contrast_Default)
        return inflater.inflate(R.layout.fragment_v3_tipping_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without arguments the URI is null and the refund-tip toggle falls back to false.
        val marketDataUri = arguments?.getString(V3_TIPPING_SETTINGS_MARKET_DATA_URI)
        val showRefundTipToggle =
            arguments?.getBoolean(V3_TIPPING_SETTINGS_SHOW_REFUND_TIP) ?: false

        setupToolbar(view)

        setupReadMoreText(view, marketDataUri)
        setupInfoMessage(view, marketDataUri)

        // After recreation the child fragment manager restores whatever fragment was in the
        // container, so a new selection fragment is added only when the container is empty.
        if (childFragmentManager.findFragmentById(R.id.tipping_settings_container) == null) childFragmentManager
            .beginTransaction()
            .add(
                R.id.tipping_settings_container,
                V3TippingSelectionFragment.newInstance(showRefundTipToggle)
            )
            .commit()
    }

    private fun setupToolbar(view: View) {
        // Assigning the toolbar here is what makes the public toolbar methods usable; calling them
        // earlier throws UninitializedPropertyAccessException.
        toolbar = view.findViewById<Toolbar>(R.id.tipping_settings_toolbar).apply {
            setNavigationIcon(R.drawable.otto_icon_simpleandarrows_arrow_left_m)
            // mutate() keeps the tint from changing the drawable's shared state in other places
            // that use the same icon.
            navigationIcon?.mutate()?.colorFilter =
                BlendModeColorFilter(requireContext().getColor(R.color.iconDefault), BlendMode.SRC_IN)
            setNavigationOnClickListener { requireActivity().onBackPressed() }
        }
    }

    private fun setupReadMoreText(view: View, marketDataUri: String?) {
        view.findViewById<TextView>(R.id.tipping_read_more).apply {
            // A blank but non-null URI still shows the link, but a click on it then only sends the
            // analytics event.
            isVisible = marketDataUri != null
            text = SpannedString(SpannableStringBuilder().apply {
                val underlineSpan = UnderlineSpan()
                // The builder is new, so spanStart is 0 and the underline covers exactly the
                // appended string.
                val spanStart = length
                append(getString(R.string.in_app_tipping_read_more))
                setSpan(underlineSpan, spanStart, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            })
            setOnClickListener {
                reportReadMoreClicked()
                if (marketDataUri.isNullOrBlank().not()) {
                    Intent(Intent.ACTION_VIEW, Uri.parse(marketDataUri)).run {
                        // FLAG_ACTIVITY_NEW_TASK opens the URI viewer in its own task.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(this)
                    }
                }
            }
        }
    }

    private fun setupInfoMessage(view: View, marketDataUri: String?) {
        view.findViewById<OttoMessageComponent>(R.id.tipping_info_message).apply {
            isVisible = marketDataUri != null
            setLeadingMessageIconDrawable(0)
        }
    }

    private fun reportReadMoreClicked() {
        // Reads the flag from whichever fragment is in the container right now, so it reflects the
        // current child screen; a missing fragment, missing arguments or a missing key all give
        // false.
        val isEnabled =
            childFragmentManager
                .findFragmentById(R.id.tipping_settings_container)
                ?.arguments?.getBoolean(TIPPING_ENABLED_KEY) ?: false

        InternalDependencyHolder.instance.analyticsReporter.report(
            InternalAnalyticsReporter.Event.ClickedTippingSettingsReadMore(isEnabled, ReaderModel.DatecsV3)
        )
    }

    /**
     * Replaces the selection view with a new fragment
     * @param fragment to replace selection view
     * @param stackTag name under which this transaction is added to the back stack
     */
    fun replaceFragment(fragment: Fragment, stackTag: String) {
        // Adding the replacement to the back stack lets a back press bring the previous selection
        // view back.
        childFragmentManager
            .beginTransaction()
            .replace(R.id.tipping_settings_container, fragment)
            .addToBackStack(stackTag)
            .commit()
    }

    fun resetAccessibilityFocus() {
        // first() throws NoSuchElementException if the toolbar has no child views.
        toolbar.children.first().requestAccessibilityFocus(force = true)
    }

    fun setToolbarTitle(titleResId: Int, subtitleResId: Int? = null) {
        toolbar.setTitle(titleResId)
        // The back button's content description includes the current title, so screen readers
        // announce which screen back leaves.
        toolbar.navigationContentDescription =
            getString(R.string.touch_settings_tipping_activity_back_content_desc, getString(titleResId))
        // A null subtitle resource clears the subtitle, so a subtitle from an earlier child screen
        // does not stay visible.
        subtitleResId?.run { toolbar.setSubtitle(this) } ?: run { toolbar.subtitle = null }
    }

    companion object {

        /**
         * This key is read from the child selection fragment's arguments, not from this fragment's
         * own arguments.
         */
        const val TIPPING_ENABLED_KEY = "TippingSettings.TippingEnabled.Key"

        const val V3_TIPPING_SETTINGS_MARKET_DATA_URI = "V3TippingSettings.MarketData.Uri"
        const val V3_TIPPING_SETTINGS_SHOW_REFUND_TIP = "V3TippingSettings.RefundTip.toggle"

        /**
         * A null showRefundTipToggle is stored as null, and Bundle.getBoolean reads that back as
         * false.
         */
        fun newInstance(
            marketData: String?,
            showRefundTipToggle: Boolean? = false
        ): V3TippingSettingsFragment {
            return V3TippingSettingsFragment().apply {
                arguments = bundleOf(
                    V3_TIPPING_SETTINGS_MARKET_DATA_URI to marketData,
                    V3_TIPPING_SETTINGS_SHOW_REFUND_TIP to showRefundTipToggle
                )
            }
        }
    }
}
