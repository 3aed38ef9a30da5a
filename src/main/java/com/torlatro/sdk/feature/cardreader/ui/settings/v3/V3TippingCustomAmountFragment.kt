/*
 * Shows the custom tip amount screen with an image and a description, picked by the gratuity type
 * stored in its arguments. onAttach builds the image repository before onViewCreated can use it.
 * onViewCreated sets the parent's toolbar, then starts a lifecycle coroutine that tries the cached
 * image for that type and falls back to a bundled drawable. Finally it reports an analytics event.
 * newInstance is where the arguments bundle is written.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings.v3

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R

import kotlinx.coroutines.launch

internal class V3TippingCustomAmountFragment : Fragment() {
    /**
     * Stays null until onAttach runs; while null, the safe calls in getCachedSettingsBitmap return
     * null, so the bundled drawable is shown.
     */
    private var settingsImageRepository: V3TippingSettingsImageRepository? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A new repository is created on every attach.
        settingsImageRepository = V3TippingSettingsImageRepository.create(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_v3_tipping_custom_amount, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (parentFragment as? V3TippingSettingsFragment)?.let {
            it.setToolbarTitle(R.string.v3_settings_tipping_style_custom_tip_title)
            it.resetAccessibilityFocus()
        }

        val image = view.findViewById<ImageView>(R.id.tipping_custom_image)
        val description = view.findViewById<TextView>(R.id.tipping_custom_description)

        // Bundle.getInt returns 0 for a missing key, so this is null only when arguments are
        // absent; a missing type becomes 0 and selects the Total branches.
        val gratuityType = arguments?.getInt(GRATUITY_TYPE)
        gratuityType?.let {
            // The cache read suspends, so the image and description are set only after it
            // finishes.
            lifecycleScope.launch {
                val cachedBitmap = getCachedSettingsBitmap(it)
                cachedBitmap?.let {
                    image.setImageBitmap(cachedBitmap)
                } ?: run {
                    // run takes no argument here, so it is the gratuity type from the outer let,
                    // not the bitmap.
                    image.setImageResource(getCustomAmountImageResId(it))
                }
                description.setText(getCustomAmountDescriptionResId(it))
            }
        }

        // Fires on every view creation, including when the view is recreated.
        reportViewedCustomTipScreen()
    }

    private fun reportViewedCustomTipScreen() {
        val readerModel = ReaderModel.DatecsV3
        InternalDependencyHolder.instance.analyticsReporter.report(
            InternalAnalyticsReporter.Event.ViewedCustomTipScreen(
                readerModel
            )
        )
    }

    /**
     * Returns appropriate image from cache for its type.
     */
    private suspend fun getCachedSettingsBitmap(gratuityType: Int?): Bitmap? {
        // Type 1 selects Extra; 0, 2 or any other value selects Total.
        return when (gratuityType) {
            null -> null
            1 -> settingsImageRepository?.getCachedImage(V3TippingSettingsImageType.Extra)
            else -> settingsImageRepository?.getCachedImage(V3TippingSettingsImageType.Total)
        }
    }

    /**
     * Returns drawable resource for image type
     */
    @DrawableRes
    private fun getCustomAmountImageResId(gratuityType: Int?): Int {
        // Uses the same 1 versus other split as getCachedSettingsBitmap, so the fallback matches
        // the cached image type.
        return when (gratuityType) {
            1 -> R.drawable.activation_v3_in_app_tipping_extra
            else -> R.drawable.activation_v3_in_app_tipping_total
        }
    }

    /**
     * Returns description resource for image type
     */
    @StringRes
    private fun getCustomAmountDescriptionResId(gratuityType: Int?): Int {
        return when (gratuityType) {
            1 -> R.string.v3_settings_tipping_extra_amount_description
            else -> R.string.v3_settings_tipping_total_amount_description
        }
    }

    companion object {
        val TAG = "V3TippingCustomAmountFragment"
        private const val GRATUITY_TYPE = "V3TippingCustomAmountFragment.Gratuity.Type"

        fun newInstance(
            isTippingEnabled: Boolean,
            gratuityType: Int
        ): V3TippingCustomAmountFragment =
            V3TippingCustomAmountFragment().apply {
                // GRATUITY_TYPE is the key onViewCreated reads back.
                arguments = bundleOf(
                    "TippingSettings.TippingEnabled.Key" to isTippingEnabled,
                    GRATUITY_TYPE to gratuityType
                )
            }
    }
}
