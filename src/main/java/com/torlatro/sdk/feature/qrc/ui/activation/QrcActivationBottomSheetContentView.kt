/*
 * Shows an agreement title and an HTML body whose links report a QrcLinkType to a listener. The
 * create factory builds the view and fills both texts; a view made any other way keeps the
 * layout's texts. Click handlers read the listener only when a link is tapped, so setListener may
 * be called after create.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.torlatro.sdk.feature.qrc.R
import com.torlatro.sdk.feature.qrc.ui.observer.onDestroyed

/**
 * View for activation bottom sheet content displaying agreement title and agreement body.
 */
internal class QrcActivationBottomSheetContentView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    /**
     * Listener for QrcActivationBottomSheetContentView events such as link clicked.
     */
    interface Listener {
        fun onLinkClick(type: QrcLinkType)
    }

    companion object {

        /**
         * Create view and initialise it with text contents.
         */
        fun create(context: Context, activationDetailTitle: String, activationDetailBody: String) =
            QrcActivationBottomSheetContentView(context).also {
                it.initView(activationDetailTitle, activationDetailBody)
            }
    }

    private lateinit var agreementTitle: TextView
    private lateinit var agreementBody: TextView

    private var listener: Listener? = null

    init {
        inflate(context, R.layout.qrc_activation_bottom_sheet_content, this)
        agreementTitle = findViewById(R.id.qrc_activation_bottom_sheet_content_agreement_title)
        agreementBody = findViewById(R.id.qrc_activation_bottom_sheet_content_agreement_body)
    }

    private fun initView(activationDetailTitle: String, activationDetailBody: String) {
        agreementTitle.text = activationDetailTitle
        // The spans apply this textAction color themselves, overriding the TextView's own link
        // color.
        val linkTextColor = ContextCompat.getColor(context, R.color.textAction)
        val htmlTextBuilder = HtmlTextBuilder(activationDetailBody, linkTextColor)
        // There is one handler per QrcLinkType, keyed by its tag; a link whose href matches no tag
        // does nothing when tapped.
        QrcLinkType.values().forEach {
            htmlTextBuilder.onLinkClick(it.tag) { listener?.onLinkClick(it) }
        }
        agreementBody.text = htmlTextBuilder.build()
        // Without this movement method the TextView does not dispatch taps to the clickable spans.
        agreementBody.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Setup listener for QrcActivationBottomSheetContentView events.
     */
    fun setListener(owner: LifecycleOwner, block: Listener) {
        // Drops the reference when the owner is destroyed, unless setListener has since installed
        // a different block.
        owner.lifecycle.onDestroyed {
            if (listener == block) listener = null
        }

        listener = block
    }
}
