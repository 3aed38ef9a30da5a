/*
 * Shows an information screen whose text comes from the subclass's fragmentResources: a toolbar
 * title, a heading, three numbered items, an optional description and an HTML footer. All views
 * are bound and filled once in onViewCreated. Clicks on footer links go to the abstract
 * onLinkClick, and any Intent it returns is started. When font scaling is on, the bullet
 * backgrounds are cleared.
 */
package com.torlatro.sdk.feature.qrc.ui.payment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.torlatro.sdk.commons.accessibility.isFontScaleEnabled
import com.torlatro.sdk.feature.qrc.R
import com.torlatro.sdk.feature.qrc.ui.activation.HtmlTextBuilder
import com.torlatro.sdk.feature.qrc.ui.activation.QrcLinkType
import com.torlatro.sdk.feature.qrc.ui.view.HtmlClickableTextViewCompat

/**
 * A subclass supplies fragmentResources and onLinkClick. Both are read from onViewCreated, so they
 * must be ready by the time the view is created.
 */
internal abstract class InfoFragment : Fragment() {

    /**
     * These lateinit views are assigned only in onViewCreated. Reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var toolbar: Toolbar

    private lateinit var infoTitle: TextView

    private lateinit var infoItemOne: TextView
    private lateinit var infoItemTwo: TextView
    private lateinit var infoItemThree: TextView

    private lateinit var infoContainerOne: View
    private lateinit var infoContainerTwo: View
    private lateinit var infoContainerThree: View

    private lateinit var infoDescription: TextView
    private lateinit var infoFooter: HtmlClickableTextViewCompat

    abstract val fragmentResources: InfoFragmentResources

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.qrc_payment_info_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(R.id.toolbar)
        toolbar.setTitle(fragmentResources.title)
        toolbar.setNavigationOnClickListener {
            // The toolbar's navigation button goes through the activity's back handling, so it
            // acts the same as the system back action.
            requireActivity().onBackPressed()
        }

        infoTitle = view.findViewById(R.id.qrc_payment_info_title)
        infoTitle.setText(fragmentResources.infoTitle)

        infoContainerOne = view.findViewById(R.id.qrc_payment_info_item_1_container)
        infoItemOne = view.findViewById(R.id.qrc_payment_info_item_1)
        infoItemOne.setText(fragmentResources.infoItemOne)
        // Each container gets a content description that starts with the item's position, so a
        // screen reader announces the number with the item.
        infoContainerOne.contentDescription = "1. ${fragmentResources.infoItemOne}"

        infoContainerTwo = view.findViewById(R.id.qrc_payment_info_item_2_container)
        infoItemTwo = view.findViewById(R.id.qrc_payment_info_item_2)
        infoItemTwo.setText(fragmentResources.infoItemTwo)
        infoContainerTwo.contentDescription = "2. ${fragmentResources.infoItemTwo}"

        infoContainerThree = view.findViewById(R.id.qrc_payment_info_item_3_container)
        infoItemThree = view.findViewById(R.id.qrc_payment_info_item_3)
        infoItemThree.setText(fragmentResources.infoItemThree)
        infoContainerThree.contentDescription = "3. ${fragmentResources.infoItemThree}"

        infoDescription = view.findViewById(R.id.qrc_payment_info_description)

        // A null infoDescription sets the view to GONE, so it takes no space in the layout.
        // Otherwise its text is set and it stays visible.
        fragmentResources.infoDescription?.let(infoDescription::setText) ?: run {
            infoDescription.visibility = View.GONE
        }

        val footer = HtmlTextBuilder(
            text = fragmentResources.infoFooter,
            color = ContextCompat.getColor(requireContext(), R.color.textHighlight),
        ).apply {
            // A click handler is registered under the tag of every QrcLinkType. When a link is
            // tapped, the subclass maps its type to an Intent. A null result means nothing is
            // started.
            QrcLinkType.values().forEach { linkType ->
                onLinkClick(linkType.tag) {
                    onLinkClick(linkType)?.let(this@InfoFragment::startActivity)
                }
            }
        }.build()

        infoFooter = view.findViewById(R.id.qrc_payment_info_footer)
        infoFooter.setTextAppearance(R.style.TextAppearance_Otto_Regular)
        infoFooter.setSpannableHtml(footer)

        // The bullet backgrounds are made transparent only when isFontScaleEnabled is true.
        // Otherwise they keep their layout background.
        if (requireContext().isFontScaleEnabled) {
            with(requireContext()) {
                val transparentColor = ContextCompat.getColor(this, android.R.color.transparent)

                view.findViewById<TextView>(R.id.qrc_payment_info_item_1_bullet)
                    .setBackgroundColor(transparentColor)

                view.findViewById<TextView>(R.id.qrc_payment_info_item_2_bullet)
                    .setBackgroundColor(transparentColor)

                view.findViewById<TextView>(R.id.qrc_payment_info_item_3_bullet)
                    .setBackgroundColor(transparentColor)
            }
        }
    }

    /**
     * Returns the Intent to start for the tapped footer link type, or null to ignore the tap.
     */
    abstract fun onLinkClick(type: QrcLinkType): Intent?
}
