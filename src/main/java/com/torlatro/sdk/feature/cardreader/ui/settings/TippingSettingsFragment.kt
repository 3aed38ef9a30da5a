/*
 * Shows the card-reader tipping settings screen and turns the user's toggles into view-model
 * intents. The companion factory packs an optional market-data URI string and a refund-tip flag
 * into the fragment arguments, and onViewCreated reads them back, binds the views and observes the
 * activity-scoped view model's state. A Loading state hides everything but the progress bar. An
 * Available state reveals the controls and passes to maybeShowTippingStyles, which copies switch
 * and radio values from the state. Switch and radio changes go back to the view model as
 * ViewIntent objects, so the values shown are set from the observed state.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings

import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.zalsavel.ui.components.selectcontrol.RadiobuttonComponent
import com.zalsavel.ui.components.selectcontrol.RadiobuttonGroupComponent
import com.zalsavel.ui.components.selectcontrol.SwitchComponent
import com.torlatro.sdk.feature.cardreader.models.settings.TippingSettingsViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.ui.TorlatroFragment

class TippingSettingsFragment : TorlatroFragment() {

    /**
     * Scoped to the host activity, not this fragment, so the same instance and its state are
     * shared with other code in that activity that asks for it the same way, and they outlive this
     * fragment's view.
     */
    private val viewModel: TippingSettingsViewModel by viewModels(ownerProducer = { requireActivity() })

    private lateinit var toolbar: Toolbar
    private lateinit var progress: ProgressBar
    private lateinit var tippingSwitch: SwitchComponent
    private lateinit var refundTippingSwitch: SwitchComponent
    private lateinit var refundTippingContainer: Group
    private lateinit var tippingStylesGroup: RadiobuttonGroupComponent
    private lateinit var tippingStyleAmount: RadiobuttonComponent
    private lateinit var tippingStylePercentage: RadiobuttonComponent
    private lateinit var readMore: View
    private lateinit var title: View
    private lateinit var subtitle: View

    /**
     * Read from the arguments; null means there is no read-more link, and the Available state then
     * hides readMore.
     */
    private var marketData: String? = null
    /**
     * Stays false when the argument is absent; it is combined with the state's availability flag
     * before the refund toggle is shown.
     */
    private var showRefundTipToggle: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_tipping_settings, container, false)

    @Suppress("LongMethod")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(R.id.tipping_settings_toolbar)
        toolbar.setTitle(R.string.touch_settings_tipping_activity_title)
        toolbar.setSubtitle(R.string.card_reader_datecs_V1)
        toolbar.setNavigationIcon(R.drawable.otto_icon_simpleandarrows_arrow_left_m)
        // mutate() gives this toolbar its own copy of the drawable before the SRC_IN tint is
        // applied, so other users of the same resource are not tinted.
        toolbar.navigationIcon?.mutate()?.colorFilter = BlendModeColorFilter(requireContext().getColor(R.color.iconDefault), BlendMode.SRC_IN)
        toolbar.setNavigationOnClickListener { requireActivity().onBackPressed() }
        // Both argument fields are read before the observer is registered below, because the
        // Available branch depends on them.
        marketData = arguments?.getString(TIPPING_SETTINGS_MARKET_DATA_URI)
        showRefundTipToggle = arguments?.getBoolean(TIPPING_SETTINGS_SHOW_REFUND_TIP) ?: false
        progress = view.findViewById(R.id.tipping_progress)
        tippingSwitch = view.findViewById(R.id.tipping_switch)
        refundTippingSwitch = view.findViewById(R.id.refund_tipping_switch)
        refundTippingContainer = view.findViewById(R.id.refund_tipping_container)
        tippingStylesGroup = view.findViewById(R.id.tipping_styles_group)
        tippingStyleAmount = view.findViewById(R.id.tipping_style_amount)
        tippingStylePercentage = view.findViewById(R.id.tipping_style_percentage)
        readMore = view.findViewById(R.id.tipping_read_more)
        title = view.findViewById(R.id.enable_tipping_title)
        subtitle = view.findViewById(R.id.enable_tipping_subtitle)
        // Every view field is assigned above, before this registration, and using
        // viewLifecycleOwner detaches the observer when the view is destroyed.
        viewModel.state.observe(viewLifecycleOwner) {
            when (it) {
                is TippingSettingsViewModel.State.Available -> {
                    progress.visibility = View.GONE
                    title.visibility = View.VISIBLE
                    subtitle.visibility = View.VISIBLE
                    tippingSwitch.visibility = View.VISIBLE
                    // Both conditions must hold, e.g. isRefundTippingAvailable true but the
                    // argument false still gives GONE.
                    refundTippingContainer.visibility = if (it.isRefundTippingAvailable && showRefundTipToggle) View.VISIBLE else View.GONE
                    // Made visible here, but maybeShowTippingStyles on the next line sets it again
                    // from the number of available styles.
                    tippingStylesGroup.visibility = View.VISIBLE
                    readMore.visibility = if (marketData == null) View.GONE else View.VISIBLE
                    maybeShowTippingStyles(it)
                }
                TippingSettingsViewModel.State.Loading -> {
                    progress.visibility = View.VISIBLE
                    title.visibility = View.GONE
                    subtitle.visibility = View.GONE
                    tippingSwitch.visibility = View.GONE
                    refundTippingContainer.visibility = View.GONE
                    tippingStylesGroup.visibility = View.GONE
                    readMore.visibility = View.GONE
                }
                // These two states change no visibility, so the views keep whatever the previous
                // state left.
                TippingSettingsViewModel.State.NoConfiguration -> {
                }
                TippingSettingsViewModel.State.NotAvailable -> {
                }
            }
        }
        readMore.setOnClickListener {
            // Reports the switch's current checked value together with ReaderModel.DatecsV2 before
            // the link opens.
            InternalDependencyHolder.instance.analyticsReporter.report(
                InternalAnalyticsReporter.Event.ClickedTippingSettingsReadMore(tippingSwitch.isChecked, ReaderModel.DatecsV2)
            )
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(marketData))
            // NEW_TASK starts the viewer in its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
        // The switch only sends an intent; its checked value is set again from
        // state.isTippingEnabled on each Available emission.
        tippingSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                viewModel.intent(TippingSettingsViewModel.ViewIntent.EnableTipping)
            } else {
                viewModel.intent(TippingSettingsViewModel.ViewIntent.DisableTipping)
            }
        }
        refundTippingSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                viewModel.intent(TippingSettingsViewModel.ViewIntent.EnableRefundTipping)
            } else {
                viewModel.intent(TippingSettingsViewModel.ViewIntent.DisableRefundTipping)
            }
        }
    }

    /**
     * Example: two available styles make the group visible, and the radios are enabled only while
     * tipping is enabled; one or zero styles make the group GONE and leave the radios untouched.
     */
    private fun maybeShowTippingStyles(state: TippingSettingsViewModel.State.Available) {
        tippingSwitch.setChecked(state.isTippingEnabled)
        refundTippingSwitch.setChecked(state.isRefundTippingEnabled)
        tippingStylesGroup.visibility = if (state.availableStyles.size > 1) View.VISIBLE else View.GONE
        if (state.availableStyles.size > 1) {
            tippingStyleAmount.isEnabled = state.isTippingEnabled
            tippingStyleAmount.setHintText(getString(R.string.tipping_settings_amounts_subtitle))
            // Only a change to checked sends an intent, so the radio being unchecked sends
            // nothing; setting the listener on each Available emission replaces the previous one
            // rather than adding another.
            tippingStyleAmount.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    viewModel.intent(TippingSettingsViewModel.ViewIntent.SelectAmountStyle)
                }
            }
            tippingStylePercentage.isEnabled = state.isTippingEnabled
            tippingStylePercentage.setHintText(getString(R.string.tipping_settings_percentage_subtitle))
            tippingStylePercentage.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    viewModel.intent(TippingSettingsViewModel.ViewIntent.SelectPercentageStyle)
                }
            }
            // Percent checks the percentage radio, Total and Extra both check the amount radio,
            // and a null activeStyle checks neither.
            when (state.activeStyle) {
                is GratuityRequestType.Percent -> {
                    tippingStylePercentage.setChecked(true)
                }
                is GratuityRequestType.Total,
                is GratuityRequestType.Extra -> {
                    tippingStyleAmount.setChecked(true)
                }
                null -> Unit
            }
        }
    }

    companion object {

        /**
         * These keys are shared by newInstance, which writes the arguments, and onViewCreated,
         * which reads them.
         */
        const val TIPPING_SETTINGS_MARKET_DATA_URI: String = "TippingSettings.MarketData.Uri"
        const val TIPPING_SETTINGS_SHOW_REFUND_TIP: String = "TippingSettings.RefundTip.toggle"

        /**
         * A null showRefundTipToggle is stored as false, the same as the default; a null
         * marketData is stored as a null string, which later keeps readMore hidden.
         */
        fun newInstance(marketData: String?, showRefundTipToggle: Boolean? = false): Fragment {
            val fragment = TippingSettingsFragment()
            val args = Bundle()
            args.putString(TIPPING_SETTINGS_MARKET_DATA_URI, marketData)
            args.putBoolean(TIPPING_SETTINGS_SHOW_REFUND_TIP, showRefundTipToggle ?: false)
            fragment.arguments = args
            return fragment
        }
    }
}
