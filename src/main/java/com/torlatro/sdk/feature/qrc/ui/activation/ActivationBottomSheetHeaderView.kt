/*
 * Shows the header of an activation bottom sheet in one of three states: not activated, activating
 * or activated. It does so with a title, a subtitle, an activate button, a progress bar and an
 * enable switch. Instances come from create, which stores the ViewResources that every state
 * method reads. setScreenState fills the texts for the state, then picks which control is visible,
 * then sets how screen readers group the view. Button clicks and switch changes go to a single
 * Listener, which is dropped when the lifecycle owner passed to setListener is destroyed.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

import accessibility.isAccessibilityEnabled
import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import com.zalsavel.ui.components.selectcontrol.SelectControl
import com.zalsavel.ui.components.selectcontrol.SwitchComponent
import com.torlatro.sdk.commons.accessibility.isFontScaleEnabled
import com.torlatro.sdk.commons.accessibility.setAccessibilityDelegateBuilder
import com.torlatro.sdk.feature.qrc.R as QrcResources
import com.torlatro.sdk.feature.qrc.activation.QrcActivationFailureReason
import com.torlatro.sdk.feature.qrc.ui.observer.onDestroyed

internal class ActivationBottomSheetHeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(
    context,
    attrs,
    defStyle
) {

    /**
     * Set only by initView, which only create calls. A view built through the constructor throws
     * on its first setScreenState because this is still uninitialized.
     */
    private lateinit var viewResources: ViewResources
    /**
     * While null, clicks on the button and changes of the switch are ignored.
     */
    private var listener: Listener? = null

    /**
     * Fixed at construction. It chooses the inflated layout and whether the title is hidden in the
     * not-activated state.
     */
    private val layoutType: ActivationLayoutType = context.toLayoutType()
    /**
     * Forwards each checked change the switch reports to the current listener, if there is one.
     */
    private val switchListener = object : SelectControl.OnCheckedChangeListener {
        override fun onCheckedChanged(view: View, isChecked: Boolean) {
            listener?.onEnableSwitchChanged(isChecked)
        }
    }

    private val titleTextView: TextView
    private val subtitleTextView: TextView
    private val activeButton: Button
    private val activeProgress: ProgressBar
    private val enableSwitcher: SwitchComponent

    init {
        val layoutRes = when (layoutType) {
            ActivationLayoutType.Default -> QrcResources.layout.activation_bottom_sheet_header_view
            ActivationLayoutType.Accessibility -> QrcResources.layout.activation_bottom_sheet_header_view_accessibility
        }
        // Both layout variants must contain each of the five ids looked up below, since the fields
        // are non-null.
        inflate(context, layoutRes, this)
        titleTextView =
            findViewById(QrcResources.id.activation_bottom_sheet_content_title)
        subtitleTextView =
            findViewById(QrcResources.id.activation_bottom_sheet_content_subtitle)
        activeButton =
            findViewById(QrcResources.id.activation_bottom_sheet_content_active_button)
        activeProgress =
            findViewById(QrcResources.id.activation_bottom_sheet_content_active_progress)
        enableSwitcher =
            findViewById(QrcResources.id.activation_bottom_sheet_content_active_switch)
        activeButton.setOnClickListener { listener?.onActivateClicked() }
        enableSwitcher.setOnCheckedChangeListener(switchListener)
        // Hidden until a state is applied. From then on setupVisibilities decides its visibility.
        enableSwitcher.visibility = View.GONE
    }

    /**
     * Screen readers announce the container as a button unless setupAccessibility installs its own
     * delegate.
     */
    override fun getAccessibilityClassName(): CharSequence = "android.widget.Button"

    private fun initView(viewResources: ViewResources) {
        this.viewResources = viewResources
    }

    /**
     * Step 1 shows activatingSubtitleOne and step 2 shows activatingSubtitleTwo. Any other value,
     * such as 0 or 3, falls back to activateSubtitle.
     */
    private fun onActivating(subtitleStep: Int) {
        val title = resources.getString(viewResources.activatingTitle)
        val subtitleRes = when (subtitleStep) {
            1 -> viewResources.activatingSubtitleOne
            2 -> viewResources.activatingSubtitleTwo
            else -> viewResources.activateSubtitle
        }
        val subtitle = resources.getString(subtitleRes)
        val color = ContextCompat.getColor(context, QrcResources.color.textSecondary)
        titleTextView.isVisible = true
        titleTextView.text = title
        subtitleTextView.text = subtitle
        subtitleTextView.setTextColor(color)

        contentDescription = "$title. ${resources.getString(viewResources.activatingSubtitleTwo)}"
    }

    private fun onActivated(enabled: Boolean) {
        // Assigns only when the value differs, so re-applying the same state leaves the switch
        // untouched.
        if (enableSwitcher.isChecked != enabled) {
            enableSwitcher.isChecked = enabled
        }

        // The title and subtitle are chosen as a pair. For example, enabled false gives
        // toggleOffTitle and toggleOffSubtitle.
        val title = resources.getString(
            if (enabled) viewResources.toggleOnTitle
            else viewResources.toggleOffTitle,
        )
        val subtitle = resources.getString(
            if (enabled) viewResources.toggleOnSubtitle
            else viewResources.toggleOffSubtitle,
        )
        val color = ContextCompat.getColor(context, QrcResources.color.textSecondary)
        titleTextView.isVisible = true
        titleTextView.text = title
        subtitleTextView.text = subtitle
        subtitleTextView.setTextColor(color)

        // The general title is read first, then the toggle title and subtitle, because in this
        // state descendants are hidden from accessibility and only this description is announced.
        contentDescription = "${resources.getString(viewResources.title)}. $title. $subtitle"
    }

    /**
     * With an error, the subtitle is only the error message, shown in the error color. Without
     * one, it is activateSubtitle plus an optional read-more text, shown in the secondary color.
     */
    private fun onNotActivated(error: QrcActivationFailureReason?) {
        val title = resources.getString(viewResources.title)
        val subtitleBuilder = SpannableStringBuilder()
        if (error != null) {
            // LocationFetchFailed has its own message. Every other failure reason shares
            // unknownError.
            val subtitleRes = when (error) {
                is QrcActivationFailureReason.LocationFetchFailed -> viewResources.locationError
                else -> viewResources.unknownError
            }
            subtitleBuilder.append(context.getString(subtitleRes))
        } else {
            subtitleBuilder.append(context.getString(viewResources.activateSubtitle))
            val readMoreRes = viewResources.readMoreSubtitle
            if (readMoreRes != null) {
                subtitleBuilder.append(" ")
                // With an accessibility service or font scaling on, the read-more text is appended
                // without color or underline.
                if (context.isAccessibilityEnabled() || context.isFontScaleEnabled) {
                    subtitleBuilder.append(context.getString(readMoreRes))
                } else {
                    val actionColor = ContextCompat.getColor(context, QrcResources.color.textAction)
                    val colorSpan = ForegroundColorSpan(actionColor)
                    // Both start offsets are taken before the append, so each span covers exactly
                    // the read-more text. For example, with "Activate" plus a space (length 9) and
                    // "Read more" appended, both spans cover 9 to 18.
                    val colorStart = subtitleBuilder.length
                    val styleSpan = UnderlineSpan()
                    val spanStart = subtitleBuilder.length
                    subtitleBuilder.append(context.getString(readMoreRes))
                    subtitleBuilder.setSpan(styleSpan, spanStart, subtitleBuilder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    subtitleBuilder.setSpan(colorSpan, colorStart, subtitleBuilder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }
        }
        val colorRes = if (error != null) {
            QrcResources.color.textError
        } else {
            QrcResources.color.textSecondary
        }
        val color = ContextCompat.getColor(context, colorRes)
        // Only the accessibility layout hides the title here. The other two states set it visible
        // again.
        if (layoutType == ActivationLayoutType.Accessibility) {
            titleTextView.isVisible = false
        }
        titleTextView.text = title
        subtitleTextView.text = subtitleBuilder
        subtitleTextView.setTextColor(color)
        // The button label is set only in this state, the only one where the button is shown.
        activeButton.setText(viewResources.activateButton)
    }

    /**
     * Child importance is applied to direct children only, not to deeper descendants.
     */
    private fun setAccessibilityImportance(parentImportant: Int, childImportant: Int) {
        setImportantForAccessibility(parentImportant)
        children.forEach { view -> view.importantForAccessibility = childImportant }
    }

    /**
     * Does nothing when accessibility is off. In the not-activated state the container is skipped
     * and its children stay reachable one by one, so the button can be focused. In the other two
     * states the container is read as a single item, using the contentDescription written by the
     * text step.
     */
    private fun setupAccessibility(state: ScreenState) {
        if (context.isAccessibilityEnabled()) {
            when (state) {
                is ScreenState.NotActivated -> {
                    setAccessibilityDelegateBuilder {
                        className(TextView::class.java.name)
                        isClickable(false)
                    }
                    setOnClickListener(null)
                    setAccessibilityImportance(
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO,
                        View.IMPORTANT_FOR_ACCESSIBILITY_YES
                    )
                }

                is ScreenState.Activating -> {
                    setAccessibilityDelegateBuilder {
                        className(TextView::class.java.name)
                        isClickable(false)
                    }
                    setOnClickListener(null)
                    setAccessibilityImportance(
                        View.IMPORTANT_FOR_ACCESSIBILITY_YES,
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                    )
                }

                is ScreenState.Activated -> {
                    setAccessibilityDelegateBuilder {
                        className(TextView::class.java.name)
                        isClickable(false)
                    }
                    setOnClickListener(null)
                    setAccessibilityImportance(
                        View.IMPORTANT_FOR_ACCESSIBILITY_YES,
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                    )
                }
            }
        }
    }

    /**
     * Each state shows exactly one of the switch, the button or the progress bar. The button is
     * enabled only in the not-activated state.
     */
    private fun setupVisibilities(state: ScreenState) = with(state) {
        val isActivated = this is ScreenState.Activated
        enableSwitcher.isVisible = isActivated
        val isNotActivated = this is ScreenState.NotActivated
        activeButton.isVisible = isNotActivated
        activeButton.isEnabled = isNotActivated
        activeProgress.isVisible = this is ScreenState.Activating
        if (isActivated) {
            enableSwitcher.isVisible = true
            activeButton.isVisible = false
            activeProgress.isVisible = false
        }
    }

    /**
     * The identity check means that when an owner is destroyed, a listener that was later replaced
     * through another owner is not cleared. Each call registers one more destroy callback.
     */
    fun setListener(owner: LifecycleOwner, block: Listener) {
        owner.lifecycle.onDestroyed { if (listener === block) listener = null }
        this.listener = block
    }

    /**
     * Order matters: the texts and contentDescription are written first, and setupAccessibility
     * then relies on that description for the activating and activated states.
     */
    fun setScreenState(state: ScreenState) {
        when (state) {
            is ScreenState.Activating -> onActivating(state.subtitleStep)
            is ScreenState.NotActivated -> onNotActivated(state.error)
            is ScreenState.Activated -> onActivated(state.isEnabled)
        }
        setupVisibilities(state)
        setupAccessibility(state)
    }

    interface Listener {
        fun onEnableSwitchChanged(enabled: Boolean)
        fun onActivateClicked()
    }

    sealed class ScreenState {
        /**
         * A null error shows the plain activation prompt with the optional read-more text.
         */
        class NotActivated(val error: QrcActivationFailureReason?) : ScreenState()
        /**
         * Only values 1 and 2 have their own subtitle strings.
         */
        class Activating(val subtitleStep: Int) : ScreenState()
        class Activated(val isEnabled: Boolean) : ScreenState()
    }

    /**
     * String resource ids for every text the header shows. A null readMoreSubtitle means nothing
     * is appended after the activation prompt.
     */
    interface ViewResources {
        @get:StringRes val title: Int
        @get:StringRes val activateSubtitle: Int
        @get:StringRes val readMoreSubtitle: Int?
        @get:StringRes val activateButton: Int
        @get:StringRes val activatingTitle: Int
        @get:StringRes val activatingSubtitleOne: Int
        @get:StringRes val activatingSubtitleTwo: Int
        @get:StringRes val toggleOnTitle: Int
        @get:StringRes val toggleOnSubtitle: Int
        @get:StringRes val toggleOffTitle: Int
        @get:StringRes val toggleOffSubtitle: Int
        @get:StringRes val locationError: Int
        @get:StringRes val unknownError: Int
    }

    companion object {
        /**
         * Stores viewResources before the view is returned, so setScreenState can be called on the
         * result.
         */
        fun create(context: Context, viewResources: ViewResources): ActivationBottomSheetHeaderView =
            ActivationBottomSheetHeaderView(context).apply {
                initView(viewResources)
            }
    }
}
