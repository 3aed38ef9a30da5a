/*
 * A fragment that shows tipping settings for a card reader. It applies a contrast theme and sets
 * up a toolbar with a tinted back arrow, an info message and an underlined read-more link. The
 * link reports an analytics event and opens the market-specific URI passed in the arguments. On
 * first creation it puts a selection fragment into a child container. Other code can then swap
 * that child with replaceFragment and update the toolbar through setTitle and
 * resetAccessibilityFocus.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings

import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.os.Bundle
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.net.toUri
import androidx.core.os.bundleOf
import androidx.core.text.buildSpannedString
import androidx.core.text.inSpans
import androidx.core.view.children
import androidx.fragment.app.Fragment

import com.zalsavel.ui.components.message.OttoMessageComponent
import com.torlatro.sdk.commons.accessibility.requestAccessibilityFocus
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.util.spToPx
import com.torlatro.sdk.ui.TorlatroFragment

internal class TerminalTippingSettingsFragment : TorlatroFragment() {
    private lateinit var toolbar: Toolbar

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The theme is set on the host activity before inflation, so the inflated layout resolves
        // the contrast theme's attributes.
        requireActivity().also { activity ->
            @Suppress("KotlinConstantConditions")
            activity.setTheme(R.style.Theme_Contrast_Default)
        }
        return inflater.inflate(R.layout.fragment_terminal_tipping_settings, container, false)
    }

    @Suppress("DEPRECATION")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If newInstance got a null string, or no arguments were set, view setup fails here with
        // IllegalArgumentException.
        val marketSpecificTippingUrl = arguments?.getString(TIPPING_SETTINGS_MARKET_DATA_URI) ?: throw IllegalArgumentException("Unknown market data URI")

        toolbar = view.findViewById(R.id.tipping_settings_toolbar)
        toolbar.setNavigationIcon(R.drawable.otto_icon_simpleandarrows_arrow_left_m)
        // The drawable is mutated so that tinting it does not change a drawable shared with other
        // views. SRC_IN keeps the icon's shape and alpha but paints it in iconDefault.
        toolbar.navigationIcon?.mutate()?.colorFilter = BlendModeColorFilter(requireContext().getColor(R.color.iconDefault), BlendMode.SRC_IN)
        toolbar.setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }

        val tipingReadMoreTextView = view.findViewById<TextView>(R.id.tipping_read_more)
        tipingReadMoreTextView.text = buildSpannedString {
            inSpans(UnderlineSpan()) {
                append(getString(R.string.in_app_tipping_read_more))
            }
        }
        tipingReadMoreTextView.setOnClickListener {
            reportReadMoreClicked()
            val readmoreIntent = Intent(Intent.ACTION_VIEW, marketSpecificTippingUrl.toUri())
            // Starting the viewer in a new task keeps it outside this activity's task.
            readmoreIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(readmoreIntent)
        }

        val messageComponent: OttoMessageComponent = view.findViewById(R.id.tipping_info_message)
        messageComponent.setLeadingMessageIconDrawable(0)

        val titleView = messageComponent.messageTitleView
        titleView.typeface = messageComponent.resources.getFont(R.font.paypal_open_regular)
        // A 20sp line height is converted to pixels, so it follows the user's font scale setting.
        titleView.lineHeight = 20.spToPx(messageComponent.context).toInt()

        // After recreation the fragment manager restores the child on its own, so it is added only
        // when the container is empty. Adding it again would stack a duplicate.
        if (childFragmentManager.findFragmentById(R.id.tipping_settings_container) == null) {
            childFragmentManager
                .beginTransaction()
                .add(R.id.tipping_settings_container, TerminalTippingSelectionFragment())
                .commit()
        }
    }

    private fun reportReadMoreClicked() {
        // Reads the flag from whichever child currently fills the container. It yields false when
        // there is no child, no arguments or no stored key.
        val tippingEnabled = (childFragmentManager.findFragmentById(R.id.tipping_settings_container)?.arguments?.getBoolean(TIPPING_ENABLED_KEY) ?: false)
        InternalDependencyHolder.instance.analyticsReporter
            .report(
                InternalAnalyticsReporter.Event.ClickedTippingSettingsReadMore(
                    tippingEnabled = tippingEnabled,
                    readerModel = ReaderModel.DatecsTouchV1,
                )
            )
    }

    /**
     * Adding the transaction to the back stack means a back press restores the previous child
     * screen, under the entry named stackTag.
     */
    fun replaceFragment(fragment: Fragment, stackTag: String) {
        childFragmentManager
            .beginTransaction()
            .replace(R.id.tipping_settings_container, fragment)
            .addToBackStack(stackTag)
            .commit()
    }

    fun resetAccessibilityFocus() {
        // Needs at least one toolbar child, or first() throws. It only works after onViewCreated
        // has set the toolbar.
        toolbar.children.first().requestAccessibilityFocus(sendEvent = true)
    }

    fun setTitle(titleResId: Int) {
        toolbar.setTitle(titleResId)
        // The back button's description embeds the current title, so screen readers announce which
        // screen it leaves.
        toolbar.navigationContentDescription = getString(
            R.string.touch_settings_tipping_activity_back_content_desc,
            getString(titleResId)
        )
    }

    companion object {
        /**
         * A null marketData is stored as is, so onViewCreated throws later rather than here.
         */
        fun newInstance(marketData: String?): TerminalTippingSettingsFragment {
            val fragment = TerminalTippingSettingsFragment()
            val args = bundleOf(
                TIPPING_SETTINGS_MARKET_DATA_URI to marketData
            )
            fragment.arguments = args
            return fragment
        }

        const val TIPPING_SETTINGS_MARKET_DATA_URI = "TippingSettings.MarketData.Uri"
        const val TIPPING_ENABLED_KEY = "TippingSettings.TippingEnabled.Key"
    }

}
