/*
 * Hosts subclass content inside a shared modal layout with a toolbar, two footer buttons and a
 * bottom-sheet container, shown either as a sheet or as a plain dialog. onViewCreated finds the
 * shared views and calls setupBottomSheetBehavior, which starts the sheet hidden, and the dialog's
 * show listener then expands or half-expands it. When the modal is a bottom sheet and
 * isLargeScreen is false, dismissal hides the sheet first, and the hidden-state callback calls
 * finishDismiss. The waitingForDismissAllowingStateLoss flag carries the chosen dismissal variant
 * across that asynchronous hide. Subclass sheet callbacks are kept in a list and reached through
 * one delegate callback registered on the behavior.
 */
package com.zalsavel.ui.components.modal

import android.animation.AnimatorInflater
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import base.BaseFragment
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.BottomSheetCallback
import views.setVisible

abstract class BaseModalFragment : BaseFragment() {

    /**
     * Root view stored in onViewCreated; while it is null, setMergeContentLayout and
     * getContentContainerLayout have nothing to search.
     */
    private var viewGroup: View? = null
    private var contentViewGroup: CoordinatorLayout? = null
    private var mcBottomSheetBehaviorIndicator: View? = null
    private var mcContainer: RelativeLayout? = null
    private var mcToolbarContainer: AppBarLayout? = null
    private var mcToolbar: Toolbar? = null
    private var mcFooterPrimaryButton: Button? = null
    private var mcFooterSecondaryButton: Button? = null
    private var mcFooterContainer: View? = null

    /**
     * Set by tryHideBottomSheet and by onDestroyView, and read by finishDismiss to pick between
     * dismissAllowingStateLoss and dismiss once the sheet has finished hiding.
     */
    private var waitingForDismissAllowingStateLoss = false

    var bottomSheetBehavior: BottomSheetBehavior<View>? = null
        private set

    protected abstract val modalType: ModalType

    /**
     * Remembered so restoreExpandedState can re-apply the caller's choice when the dialog is
     * shown, because setupBottomSheetBehavior always starts the sheet locked.
     */
    private var enableBottomSheetBehavior = true

    /**
     * Subclass callbacks are not registered on the behavior themselves;
     * delegateBottomSheetBehaviourCallback forwards every event to each of them.
     */
    private val bottomSheetBehaviorCallBacks = mutableListOf<BottomSheetCallback>()

    /**
     * Turns the end of the hide animation into the real dismissal; the isAdded check skips
     * finishDismiss once the fragment is no longer attached. setBottomSheetBehaviorCallback can
     * swap this object out.
     */
    private var bottomSheetBehaviorCallback: BottomSheetCallback = object : BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN && this@BaseModalFragment.isAdded) {
                    finishDismiss()
                }
            }
        }

    private val delegateBottomSheetBehaviourCallback: BottomSheetCallback = object : BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                for (callback in bottomSheetBehaviorCallBacks) {
                    callback.onSlide(bottomSheet, slideOffset)
                }
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Iterates over a copy so a callback can add or remove callbacks while a state
                // change is being delivered.
                for (callback in bottomSheetBehaviorCallBacks.toList()) {
                    callback.onStateChanged(bottomSheet, newState)
                }
            }
        }

    /**
     * These view accessors return null until onViewCreated has run or when the layout lacks the
     * matching id.
     */
    val toolbar: Toolbar?
        get() = mcToolbar

    val toolbarLayout: AppBarLayout?
        get() = mcToolbarContainer

    val bottomSheetBehaviorIndicator: View?
        get() = mcBottomSheetBehaviorIndicator

    val footerContainer: View?
        get() = mcFooterContainer

    val footerPrimaryActionBtn: Button?
        get() = mcFooterPrimaryButton

    val footerSecondaryActionBtn: Button?
        get() = mcFooterSecondaryButton

    fun getBottomSheetBehaviorCallback(): BottomSheetCallback {
        return bottomSheetBehaviorCallback
    }

    fun getContentContainerLayout(): View? {
        // Returns null before onViewCreated or when the layout has no view with this id.
        return viewGroup?.findViewById<View>(contentContainerLayoutId)
    }

    val contentContainerLayoutId: Int
        get() = R.id.contentContainer

    /**
     * Before onViewCreated this does nothing and the given view is not attached.
     */
    fun setMergeContentLayout(view: View) {
        if (viewGroup != null) {
            val contentContainer = viewGroup!!.findViewById<FrameLayout>(contentContainerLayoutId)
            contentContainer?.addView(view)
        }
    }

    fun setMergeContentLayout(resId: Int) {
        // Inflates with attachToRoot set, so the new layout is added straight into the content
        // container; before onViewCreated the root is null and the inflated views are attached
        // nowhere.
        requireActivity().layoutInflater.inflate(
            resId,
            if (viewGroup != null) viewGroup!!.findViewById<FrameLayout>(
                contentContainerLayoutId
            ) else null, true
        )
    }

    /**
     * The two-argument overloads pass no content description and delegate to the three-argument
     * forms.
     */
    fun setFooterPrimaryActionBtn(primaryText: String? = null, onClickListener: View.OnClickListener? = null) {
        setFooterPrimaryActionBtn(primaryText, null, onClickListener)
    }

    fun setFooterPrimaryActionBtn(primaryTextIdRes: Int? = null, onClickListener: View.OnClickListener? = null) {
        setFooterPrimaryActionBtn(primaryTextIdRes, null, onClickListener)
    }

    /**
     * Null or empty text hides the button. A null listener leaves the current click listener in
     * place rather than clearing it.
     */
    fun setFooterPrimaryActionBtn(primaryText: String? = null, contentDescription: String? = null, onClickListener: View.OnClickListener? = null) {
        mcFooterPrimaryButton?.text = primaryText
        mcFooterPrimaryButton?.contentDescription = contentDescription
        mcFooterPrimaryButton?.setVisible(!primaryText.isNullOrEmpty())
        onClickListener?.let {
            mcFooterPrimaryButton?.setOnClickListener(it)
        }
    }

    fun setFooterPrimaryActionBtn(primaryTextIdRes: Int? = null, contentDescriptionIdRes: Int? = null, onClickListener: View.OnClickListener? = null) {
        // Resource ids are resolved with getString; a null id yields null text, which hides the
        // button.
        val primaryText = primaryTextIdRes?.let { getString(it) }
        val contentDescription = contentDescriptionIdRes?.let { getString(it) }
        setFooterPrimaryActionBtn(primaryText, contentDescription, onClickListener)
    }

    fun setFooterSecondaryActionBtn(secondaryText: String? = null, onClickListener: View.OnClickListener? = null) {
        setFooterSecondaryActionBtn(secondaryText, null, onClickListener)
    }

    fun setFooterSecondaryActionBtn(secondaryTextIdRes: Int? = null, onClickListener: View.OnClickListener? = null) {
        setFooterSecondaryActionBtn(secondaryTextIdRes, null, onClickListener)
    }

    /**
     * Beyond showing or hiding the button, hiding it may switch on tap-outside dismissal through
     * updateOutsideTouchDismiss. A null listener keeps the default dismissDialog listener set in
     * onViewCreated.
     */
    fun setFooterSecondaryActionBtn(secondaryText: String? = null, contentDescription: String? = null, onClickListener: View.OnClickListener? = null) {
        mcFooterSecondaryButton?.text = secondaryText
        val isFooterSecondaryButtonEnabled = !secondaryText.isNullOrEmpty()
        mcFooterSecondaryButton?.contentDescription = contentDescription
        mcFooterSecondaryButton?.setVisible(isFooterSecondaryButtonEnabled)

        updateOutsideTouchDismiss(isFooterSecondaryButtonEnabled)

        onClickListener?.let {
            mcFooterSecondaryButton?.setOnClickListener(it)
        }
    }

    fun setFooterSecondaryActionBtn(secondaryTextIdRes: Int? = null, contentDescriptionIdRes: Int? = null, onClickListener: View.OnClickListener? = null) {
        val secondaryText = secondaryTextIdRes?.let { getString(it) }
        val contentDescription = contentDescriptionIdRes?.let { getString(it) }
        setFooterSecondaryActionBtn(secondaryText, contentDescription, onClickListener)
    }

    /**
     * A sheet already in STATE_HIDDEN would get no new state change, so no callback would fire;
     * finishDismiss is then called directly. Otherwise the state change starts the hide, and the
     * callback finishes. With a null behavior nothing happens.
     */
    private fun hideBottomSheet(behavior: BottomSheetBehavior<View>?) {
        if (behavior != null && behavior.state == BottomSheetBehavior.STATE_HIDDEN) {
            finishDismiss()
        } else {
            behavior?.state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

    /**
     * Applies only to a cancelable bottom sheet when isLargeScreen is false and no secondary
     * button shows. Taps on the coordinator around the sheet dismiss it, and the empty listener on
     * the container consumes taps inside the sheet so they never reach the coordinator.
     */
    private fun updateOutsideTouchDismiss(isFooterSecondaryBtnEnabled: Boolean) {
        if (!isFooterSecondaryBtnEnabled && modalType == ModalType.MODAL_BOTTOM_SHEET && !isLargeScreen && isCancelable) {
            contentViewGroup?.setOnClickListener { this.dismiss() }
            mcContainer?.setOnClickListener {}
        }
    }

    /**
     * Ignored unless isLargeScreen is true; the value goes through resolveModalDimension.
     */
    fun setModalHeight(modalHeightDimenRes: Int) {
        if (isLargeScreen) {
            contentViewGroup?.layoutParams?.height = resolveModalDimension(modalHeightDimenRes)
            contentViewGroup?.requestLayout()
        }
    }

    fun setModalWidth(modalWidthDimenRes: Int) {
        if (isLargeScreen) {
            contentViewGroup?.layoutParams?.width = resolveModalDimension(modalWidthDimenRes)
            contentViewGroup?.requestLayout()
        }
    }

    /**
     * The two marker resources are matched by resource id, not by their dimension value, and
     * become MATCH_PARENT or WRAP_CONTENT. Any other id becomes a pixel offset, so a 300dp
     * dimension at density 2 gives 600.
     */
    private fun resolveModalDimension(dimension: Int): Int {
        return when (dimension) {
            R.dimen.modal_height_match_parent -> {
                ViewGroup.LayoutParams.MATCH_PARENT
            }

            R.dimen.modal_height_wrap_content -> {
                ViewGroup.LayoutParams.WRAP_CONTENT
            }

            else -> {
                resources.getDimensionPixelOffset(dimension)
            }
        }
    }

    override fun getMergeLayoutRes(): Int {
        return R.layout.modal_merge
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The sheet window animation is applied only to bottom sheets; every modal gets a
        // transparent status bar drawn by the window.
        if (modalType == ModalType.MODAL_BOTTOM_SHEET) {
            val attribute = dialog?.window?.attributes
            attribute?.windowAnimations = R.style.BottomSheetAnimations
        }
        dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        dialog?.window?.statusBarColor = ResourcesCompat.getColor(resources, android.R.color.transparent, null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // The sheet stays hidden from setup until the dialog is shown, and this listener reveals
        // it.
        dialog?.setOnShowListener { restoreExpandedState() }
        dialog?.setOnKeyListener { _: DialogInterface, keyCode: Int, event: KeyEvent ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && isCancelable) {
                popOrDismiss()
                return@setOnKeyListener true
            }
            false
        }
        return view
    }

    override fun onDestroyView() {
        // Set before teardown so a hide that completes afterwards dismisses with
        // dismissAllowingStateLoss.
        waitingForDismissAllowingStateLoss = true
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewGroup = view
        contentViewGroup = viewGroup!!.findViewById(R.id.coordinator)
        mcContainer = viewGroup!!.findViewById(R.id.container)
        mcToolbar = viewGroup!!.findViewById(R.id.toolbar)
        mcToolbarContainer = viewGroup!!.findViewById(R.id.toolbarContainer)
        mcBottomSheetBehaviorIndicator = viewGroup!!.findViewById(R.id.bottomSheetIndicator)
        mcFooterContainer = viewGroup!!.findViewById(R.id.footerContainer)
        mcFooterPrimaryButton = viewGroup!!.findViewById(R.id.footerPrimaryButton)
        mcFooterSecondaryButton = viewGroup!!.findViewById(R.id.footerSecondaryButton)
        // Large screens get a fixed size from resources instead of the layout's own size.
        if (isLargeScreen) {
            contentViewGroup?.layoutParams?.width = resources.getDimensionPixelSize(R.dimen.large_screen_width)
            contentViewGroup?.layoutParams?.height = resources.getDimensionPixelSize(R.dimen.large_screen_height)
        }
        mcToolbar?.setNavigationOnClickListener { popOrDismiss() }
        // Default secondary action; a non-null listener passed to setFooterSecondaryActionBtn
        // replaces it.
        mcFooterSecondaryButton?.setOnClickListener { dismissDialog() }
        // Must run after mcContainer is found, because the behavior is taken from that view.
        setupBottomSheetBehavior()
    }

    // The sheet starts hidden and is revealed once the dialog is shown.
    private fun setupBottomSheetBehavior() {
        // BottomSheetBehavior.from requires the container to be a CoordinatorLayout child whose
        // layout declares a BottomSheetBehavior.
        bottomSheetBehavior = mcContainer?.let { BottomSheetBehavior.from(it) }
        // setBottomSheetLocked casts the behavior to LockableBottomSheetBehavior, so the layout
        // must use that class on the container.
        setBottomSheetLocked(true)
        bottomSheetBehavior?.skipCollapsed = true
        bottomSheetBehavior?.isFitToContents = true
        bottomSheetBehavior?.halfExpandedRatio = DEFAULT_HALF_EXPANDED_RATIO
        bottomSheetBehavior?.isHideable = true
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        // Callbacks are added after the initial STATE_HIDDEN assignment, so starting hidden does
        // not trigger finishDismiss.
        bottomSheetBehavior?.addBottomSheetCallback(bottomSheetBehaviorCallback)
        bottomSheetBehavior?.addBottomSheetCallback(delegateBottomSheetBehaviourCallback)
    }

    private fun restoreExpandedState() {
        // Large screens and MODAL_DIALOG open fully expanded. A bottom sheet opens at
        // halfExpandedRatio (0.5 unless changed) and then gets its saved lock choice back.
        if (isLargeScreen || modalType == ModalType.MODAL_DIALOG) {
            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
        } else {
            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HALF_EXPANDED
            enableBottomSheetBehavior(enableBottomSheetBehavior)
        }
    }

    fun enableBottomSheetBehavior(enableBottomSheetBehavior: Boolean) {
        this.enableBottomSheetBehavior = enableBottomSheetBehavior
        // The drag indicator shows only when dragging is enabled and isLargeScreen is false. A
        // hidden toolbar gets the state list animator from resources on its app bar.
        mcBottomSheetBehaviorIndicator?.setVisible(enableBottomSheetBehavior && !isLargeScreen)
        if (toolbar?.visibility != View.VISIBLE && toolbarLayout != null) {
            toolbarLayout!!.stateListAnimator = AnimatorInflater.loadStateListAnimator(requireContext(), R.animator.toolbar_state_list_animator)
        }
        if (!enableBottomSheetBehavior || isLargeScreen) {
            // Disable bottom sheet behavior, if this is a large screen.
            setBottomSheetLocked(true)
        } else {
            setBottomSheetLocked(false)
        }
    }

    private fun setBottomSheetLocked(lock: Boolean) {
        (bottomSheetBehavior as LockableBottomSheetBehavior<View>).isLocked = lock
    }

    /**
     * Records the requested variant before hiding so finishDismiss can use it later. Returning
     * false tells the caller to dismiss the dialog itself, as nothing was animated.
     */
    private fun tryHideBottomSheet(allowingStateLoss: Boolean): Boolean {
        waitingForDismissAllowingStateLoss = allowingStateLoss
        if (isLargeScreen || modalType != ModalType.MODAL_BOTTOM_SHEET) {
            return false
        } else {
            hideBottomSheet(bottomSheetBehavior)
            return true
        }
    }

    override fun dismiss() {
        // For a sheet the real dismissal is deferred to the hidden-state callback; otherwise the
        // dialog is dismissed at once.
        val hidden = tryHideBottomSheet(false)
        if (!hidden) {
            super.dismiss()
        }
    }

    override fun dismissAllowingStateLoss() {
        val hidden = tryHideBottomSheet(true)
        if (!hidden) {
            super.dismissAllowingStateLoss()
        }
    }

    private fun dismissDialog() {
        if (isLargeScreen || modalType != ModalType.MODAL_BOTTOM_SHEET) {
            // Non-sheet modals go through the dialog's back handling, which cancels it when it is
            // cancelable.
            dialog?.onBackPressed()
        } else {
            hideBottomSheet(bottomSheetBehavior)
        }
    }

    private fun popOrDismiss() {
        // Child fragments on the back stack are popped first; the modal closes only when that
        // stack is empty.
        if (childFragmentManager.backStackEntryCount > 0) {
            childFragmentManager.popBackStackImmediate()
        } else {
            dismissDialog()
        }
    }

    private fun finishDismiss() {
        // Detaches the listed subclass callbacks from the behavior before the fragment goes away.
        for (callback in bottomSheetBehaviorCallBacks) {
            bottomSheetBehavior?.removeBottomSheetCallback(callback)
        }

        // Calls the superclass methods directly, because the overridden dismiss methods would
        // start another hide and never finish.
        if (waitingForDismissAllowingStateLoss) {
            super.dismissAllowingStateLoss()
        } else {
            super.dismiss()
        }
    }

    fun addBottomSheetBehaviorCallback(callback: BottomSheetCallback) {
        // Duplicate registrations are ignored, so a callback receives each event once.
        if (!bottomSheetBehaviorCallBacks.contains(callback)) {
            bottomSheetBehaviorCallBacks.add(callback)
        }
    }

    fun removeBottomSheetBehaviorCallback(callback: BottomSheetCallback) {
        if (bottomSheetBehaviorCallBacks.contains(callback)) {
            bottomSheetBehaviorCallBacks.remove(callback)
        }
    }

    /**
     * After replacement, reaching STATE_HIDDEN no longer calls finishDismiss unless the new
     * callback does so itself.
     */
    fun setBottomSheetBehaviorCallback(callback: BottomSheetCallback) {
        bottomSheetBehavior?.removeBottomSheetCallback(bottomSheetBehaviorCallback)
        bottomSheetBehavior?.addBottomSheetCallback(callback)
        bottomSheetBehaviorCallback = callback
    }

    /**
     * Runs once after the next layout pass and then removes its listener. With an app bar of 120px
     * and content of 600px in a 1600px view, the ratio is 720/1600 = 0.45, which is at most 0.7,
     * so it becomes the half-expanded ratio. A 1400px content gives 0.95 and the sheet expands
     * fully. Does nothing when isLargeScreen is true.
     */
    fun adjustModalHeight(view: View, viewContent: View) {
        if (!isLargeScreen) {
            val viewTreeObserver: ViewTreeObserver = view.viewTreeObserver
            if (viewTreeObserver.isAlive) {
                viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener { override fun onGlobalLayout() {
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val appBarHeight: Int = view.findViewById<AppBarLayout>(R.id.toolbarContainer).measuredHeight
                    val contentHeight: Int = viewContent.measuredHeight
                    val contentTotalHeight = appBarHeight + contentHeight
                    val modalFullHeight: Int = view.measuredHeight
                    val newHalfExpandedRatio = contentTotalHeight.toFloat() / modalFullHeight
                    if (newHalfExpandedRatio <= MAX_HALF_EXPANDED_RATIO) {
                        setModalHalfExpandedRatio(newHalfExpandedRatio)
                        // Moving to another state first keeps the following STATE_HALF_EXPANDED
                        // assignment from being ignored as unchanged, so the sheet settles at the
                        // new ratio.
                        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
                        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HALF_EXPANDED
                    } else {
                        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
                    }
                } })
            }
        }
    }

    /**
     * Caps the ratio at 0.7, so 0.9 becomes 0.7 while 0.45 passes through unchanged; no lower
     * bound is applied here.
     */
    fun setModalHalfExpandedRatio(ratio: Float) {
        bottomSheetBehavior?.halfExpandedRatio =
            if (ratio >= MAX_HALF_EXPANDED_RATIO) MAX_HALF_EXPANDED_RATIO.toFloat() else ratio
    }

    companion object {
        private const val DEFAULT_HALF_EXPANDED_RATIO = 0.5f
        /**
         * Declared as a Double, so it is converted with toFloat where the behavior needs a Float.
         */
        private const val MAX_HALF_EXPANDED_RATIO = 0.7
        private const val MIN_HALF_EXPANDED_RATIO = 0.0
    }
}
