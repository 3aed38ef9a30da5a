/*
 * A fixed-height header bar view whose title, superscript title, action and overflow icons,
 * navigation style and action enabled state come first from the HeaderBar XML attributes and can
 * later be changed through public setters. Each public setter hands off to a private helper that
 * the attribute pass also calls, so values from XML and from code take the same path to the bound
 * views. The navigation style chooses between the primary navigation view and the pair of
 * back-to-home views, showing one side and hiding the other. Title and icon helpers hide their
 * view when given nothing to show.
 */
package com.fenvevo.designlib.circuitui.components

import com.fenvevo.base.common.R
import com.fenvevo.designlib.databinding.HeaderBarBinding
import com.fenvevo.designlib.circuitui.views.hide
import com.fenvevo.designlib.circuitui.views.show
import com.fenvevo.designlib.circuitui.styles.HeaderBarStyle
import com.fenvevo.designlib.circuitui.styles.TitleSuperscriptStyle
import com.fenvevo.designlib.circuitui.theming.dimension
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.content.res.TypedArray
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout

class SumUpHeaderBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Property initializers run before init, so the layout is inflated with this as parent before
     * the attribute pass below writes into these views.
     */
    val binding: HeaderBarBinding = HeaderBarBinding.inflate(LayoutInflater.from(context), this)

    init {
        // Reads only the XML attributes and theme, with no default style attribute and no default
        // style resource.
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.HeaderBar, 0, 0)
        applyAttributes(typedArray)
    }

    /**
     * Forces the height to the header bar height from the theme, whatever height
     * the layout asks for.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The dimension is truncated to whole pixels by toInt, so 56.7 becomes 56.
        val headerBarHeight = context.dimension(R.dimen.header_bar_height)
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(headerBarHeight.toInt(), MeasureSpec.EXACTLY)
        )
    }

    fun setActionEnabled(enabled: Boolean) {
        setActionItemEnabled(enabled)
    }

    /**
     * The same action goes on the primary navigation view and on both back-to-home views, so it
     * fires whichever navigation style is showing.
     */
    fun setNavigationOnClickListener(action: () -> Unit) {
        binding.primaryNavigation.setOnClickListener { action.invoke() }
        binding.secondaryNavigationButtonBackToHome.setOnClickListener { action.invoke() }
        binding.secondaryNavigationIconBackToHome.setOnClickListener { action.invoke() }
    }

    fun setOnActionItemClickListener(action: () -> Unit) {
        binding.actionItem.setOnClickListener { action.invoke() }
    }

    fun setOnOverflowMenuItemClickListener(action: () -> Unit) {
        binding.overflowMenuItem.setOnClickListener { action.invoke() }
    }

    fun setStyle(headerBarStyle: HeaderBarStyle) {
        setHeaderBarStyle(headerBarStyle)
    }

    fun setSuperscriptTitle(superscriptTitle: CharSequence?) {
        setSuperscriptTitleText(superscriptTitle)
    }

    fun setTitle(titleText: CharSequence?) {
        setTitleText(titleText)
    }

    fun setActionIcon(drawableIcon: Drawable?) {
        setActionItemIcon(drawableIcon)
    }

    fun setActionIcon(@DrawableRes resourceId: Int)  {
        setActionItemIcon(resourceId)
    }

    fun setOverflowMenuIcon(drawableIcon: Drawable?) {
        setOverflowMenuItem(drawableIcon)
    }

    fun setOverflowMenuIcon(@DrawableRes resourceId: Int) {
        setOverflowMenuItem(resourceId)
    }

    fun setTitleAndSuperscriptStyles(style: TitleSuperscriptStyle) {
        setTitleSuperscriptTitleStyle(style)
    }


    /**
     * Each step reads its own attribute, and recycle must come last because the TypedArray goes
     * back to the pool and cannot be read after that.
     */
    private fun applyAttributes(typedArray: TypedArray) {
        applySuperscriptTitle(typedArray)
        applyTitle(typedArray)
        applyActionIcon(typedArray)
        applyOverflowIcon(typedArray)
        applyHeaderBarStyle(typedArray)
        applyTitleStyle(typedArray)
        applyActionEnabled(typedArray)
        typedArray.recycle()
    }

    private fun applyActionEnabled(typedArray: TypedArray) {
        // The action item stays enabled unless the attribute sets it to false.
        val state = typedArray.getBoolean(R.styleable.HeaderBar_headerBarActionEnabled, true)
        setActionEnabled(state)
    }

    private fun applyTitleStyle(typedArray: TypedArray) {
        // An unset attribute falls back to the code of Normal, and a code that matches no
        // TitleSuperscriptStyle makes first throw NoSuchElementException, so the view fails to
        // construct.
        val titleStyleCode: Int = typedArray.getInt(R.styleable.HeaderBar_headerBarTitleStyle, TitleSuperscriptStyle.Normal.code())
        val titleStyle = TitleSuperscriptStyle.all().first { it.code() == titleStyleCode }
        setTitleSuperscriptTitleStyle(titleStyle)
    }

    private fun applyHeaderBarStyle(typedArray: TypedArray) {
        // The same lookup as for the title style: an unset attribute means Navigational, and an
        // unknown code throws NoSuchElementException.
        val headerBarStyleCode: Int = typedArray.getInt(R.styleable.HeaderBar_headerBarStyle, HeaderBarStyle.Navigational.code())
        val headerBarStyle = HeaderBarStyle.values().first { it.code() == headerBarStyleCode }
        setHeaderBarStyle(headerBarStyle)
    }

    private fun applyOverflowIcon(typedArray: TypedArray) {
        // When the attribute is absent, getValue leaves the new TypedValue as it is, so resourceId
        // stays 0 and setOverflowMenuItem hides the overflow view.
        val typedValue = TypedValue().also {
            typedArray.getValue(R.styleable.HeaderBar_headerBarOverflowIcon, it)
        }
        setOverflowMenuItem(typedValue.resourceId)
    }

    private fun applyActionIcon(typedArray: TypedArray) {
        // As with the overflow icon, an absent attribute gives resource id 0, which hides the
        // action item.
        val typedValue = TypedValue().also {
            typedArray.getValue(R.styleable.HeaderBar_headerBarActionIcon, it)
        }
        setActionItemIcon(typedValue.resourceId)
    }

    private fun applyTitle(typedArray: TypedArray) {
        // getString yields null for an unset title, which hides the title view.
        val headerTitle = typedArray.getString(R.styleable.HeaderBar_headerBarTitle)
        setTitleText(headerTitle)
    }

    private fun applySuperscriptTitle(typedArray: TypedArray) {
        val headerSuperscriptTitle = typedArray.getString(R.styleable.HeaderBar_headerBarSuperscriptTitle)
        setSuperscriptTitleText(headerSuperscriptTitle)
    }

    private fun setTitleText(headerTitle: CharSequence?) {
        val titleView = binding.titleText
        titleView.text = headerTitle

        // The text is assigned before the check, and null or blank text such as three spaces hides
        // the view.
        if (headerTitle?.isNotBlank() == true) titleView.show()
        else titleView.hide()
    }

    private fun setSuperscriptTitleText(headerSuperscriptTitle: CharSequence?) {
        val superscriptTitleView = binding.superscriptTitleText
        superscriptTitleView.text = headerSuperscriptTitle

        // Uses the same blank rule as the title: null or blank text hides the superscript view.
        if (headerSuperscriptTitle?.isNotBlank() == true) superscriptTitleView.show()
        else superscriptTitleView.hide()
    }

    private fun setHeaderBarStyle(style: HeaderBarStyle) {
        // Navigational and Closable both use the primary navigation view and differ only in the
        // icon, while BackToHome switches to the secondary icon and button.
        when (style) {
            HeaderBarStyle.Navigational -> setUpPrimaryNavigationType(style.iconRes())
            HeaderBarStyle.Closable -> setUpPrimaryNavigationType(style.iconRes())
            HeaderBarStyle.BackToHome -> setUpSecondaryNavigationType(style.iconRes())
        }
    }

    private fun setTitleSuperscriptTitleStyle(style: TitleSuperscriptStyle) {
        var title = binding.titleText
        var superscriptTitle = binding.superscriptTitleText

        // Swapped swaps only the text appearances, giving the title appearance to the superscript
        // view and the reverse; the texts stay in their own views.
        if (style == TitleSuperscriptStyle.Swapped) {
            title = binding.superscriptTitleText
            superscriptTitle = binding.titleText
        }

        superscriptTitle.setTextAppearance(R.style.TextAppearance_HeaderBar_SuperscriptTitle)
        // This is set after setTextAppearance because that call applies the appearance's own text
        // size, which would replace a size set earlier; this pins the view to 12 sp.
        superscriptTitle.textSize = 12f

        title.setTextAppearance(R.style.TextAppearance_HeaderBar_Title)
    }

    private fun setUpPrimaryNavigationType(navigationIcon: Int) {
        // The back-to-home views are hidden so that only one kind of navigation is visible.
        setBackToHomeVisibility(View.GONE)
        binding.primaryNavigation.visibility = View.VISIBLE
        binding.primaryNavigation.setImageResource(navigationIcon)
    }

    private fun setUpSecondaryNavigationType(navigationIcon: Int) {
        // The icon goes only on secondaryNavigationIconBackToHome, and the button is made visible
        // without changes to its content.
        binding.primaryNavigation.visibility = View.GONE
        setBackToHomeVisibility(View.VISIBLE)
        binding.secondaryNavigationIconBackToHome.setImageResource(navigationIcon)
    }

    private fun setElevation(scrollY: Int) {
        val elevation = if (scrollY > 0) resources.getDimension(R.dimen.header_bar_elevation) else 0F

        setElevation(elevation)
    }

    private fun setBackToHomeVisibility(visibility: Int) {
        binding.secondaryNavigationButtonBackToHome.visibility = visibility
        binding.secondaryNavigationIconBackToHome.visibility = visibility
    }

    private fun setActionItemEnabled(enabled: Boolean) {
        binding.actionItem.apply {
            isEnabled = enabled
            // A disabled item stays visible but is drawn at 38% opacity and no longer takes
            // clicks.
            alpha = if (enabled) 1.0f else 0.38f
        }
    }

    private fun setActionItemIcon(@DrawableRes iconRes: Int) {
        val imageView = binding.actionItem
        // Resource id 0 means no icon and hides the item; any other id is loaded and shown, so
        // setActionIcon(0) hides the action item.
        if (iconRes == 0) imageView.hide()
        else {
            imageView.setImageResource(iconRes)
            imageView.show()
        }
    }

    private fun setOverflowMenuItem(@DrawableRes iconRes: Int) {
        val imageView = binding.overflowMenuItem
        // Resource id 0 hides the overflow item, so setOverflowMenuIcon(0) hides it; any other id
        // is loaded and shown.
        if (iconRes == 0) imageView.hide()
        else {
            imageView.setImageResource(iconRes)
            imageView.show()
        }
    }

    private fun setActionItemIcon(iconDrawable: Drawable?) {
        binding.actionItem.apply {
            // In the Drawable overload, null hides the action item and any other drawable is set
            // and shown.
            if (iconDrawable == null) {
                hide()
            } else {
                setImageDrawable(iconDrawable)
                show()
            }
        }
    }

    private fun setOverflowMenuItem(iconDrawable: Drawable?) {
        binding.overflowMenuItem.apply {
            // Null hides the overflow item, and any other drawable is set and shown.
            if (iconDrawable == null) {
                hide()
            } else {
                setImageDrawable(iconDrawable)
                show()
            }
        }
    }
}
