package com.zalsavel.ui.components.listitem

import listitem.Amount
import listitem.ContainerAlignment
import listitem.HorizontalMode
import listitem.IconSize
import listitem.ListItemType
import extensions.applyInteractiveStyle
import views.setVisible

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StyleRes
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.TOP
import androidx.core.widget.ImageViewCompat
import androidx.core.widget.TextViewCompat

import ui.R

/**
 * Used to display a list of items containing essential information , typically consisting
 * of a leading and trailing section, both of which are optional and can be customized.
 */
class OttoListItemComponent @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * This is set in readAttributes, which runs first in init. Any access before that throws.
     */
    private lateinit var componentAttributes: Amount
    /**
     * These stay null until the matching custom layout is set. Once non-null, they keep their
     * container visible even when its text is empty.
     */
    var leadingSecondaryCustomView: View? = null
    var leadingPrimaryCustomView: View? = null
    var trailingSecondaryCustomView: View? = null
    var trailingPrimaryCustomView: View? = null

    /**
     * readAttributes must come first because every setter reads componentAttributes. Inflation
     * must come before applyAttributes because the view getters look up children that only exist
     * after inflation.
     */
    init {
        readAttributes(attrs)
        inflateLayout(context)
        applyAttributes()
    }

    /**
     * Sets the leading custom drawable programmatically.
     *
     * @param drawableResId the resource id of the drawable of the left part
     */
    fun setLeadingIconDrawable(@DrawableRes drawableResId: Int) {
        // An id of 0 clears the image and hides the icon. The leading container then stays visible
        // only if the leading text is non-empty.
        leadingIconView.setImageResource(drawableResId)
        leadingIconView.setVisible(drawableResId != 0)
        leadingContainer.setVisible(
            if (drawableResId == 0) leadingTextView.text.isNullOrEmpty().not()
            else true
        )
    }

    /**
     * Sets the leading custom tint for the image view programmatically.
     *
     * @param drawableTintResColor the color of the icon tint of the left part
     */
    fun setLeadingIconTint(@ColorInt drawableTintResColor: Int) {
        // A value of 0 means "no tint" and is skipped, so a fully transparent tint cannot be set
        // through this overload. The ColorStateList overload can set it.
        with(drawableTintResColor) {
            if (this != 0) {
                ImageViewCompat.setImageTintList(leadingIconView, ColorStateList.valueOf(this))
            }
        }
    }

    /**
     * Sets the leading custom text color programmatically.
     *
     * @param textColor the text color of the label on the left part
     */
    fun setLeadingPrimaryTextColor(@ColorInt textColor: Int) {
        // A value of 0 is treated as "not set", so a fully transparent color needs the
        // ColorStateList overload.
        if (textColor != 0) {
            leadingPrimaryTextView.setTextColor(textColor)
        }
    }

    /**
     * Sets the leading custom text color programmatically.
     *
     * @param textColor the text color of the label on the left part
     */
    fun setLeadingSecondaryTextColor(@ColorInt textColor: Int) {
        if (textColor != 0) {
            leadingSecondaryTextView.setTextColor(textColor)
        }
    }

    /**
     * Sets the leading custom text color programmatically.
     *
     * @param textColor the text color of the label on the left part
     */
    fun setLeadingTextColor(@ColorInt textColor: Int) {
        if (textColor != 0) {
            leadingTextView.setTextColor(textColor)
        }
    }

    /**
     * Sets the trailing custom drawable programmatically.
     *
     * @param drawableResId the resource id of the drawable of the right part
     */
    fun setTrailingIconDrawable(@DrawableRes drawableResId: Int) {
        // Only INTERACTIVE items accept a trailing icon. STATIC items ignore the call, and an id
        // of 0 leaves the current icon unchanged.
        with(componentAttributes) {
            if (listItemType == ListItemType.INTERACTIVE) {
                if (drawableResId != 0) {
                    trailingIconView.setImageResource(drawableResId)
                    trailingIconView.setVisible(true)
                    updateConstraints()
                }
            }
        }
    }

    /**
     * Sets the trailing custom text color programmatically.
     *
     * @param textColor the text color of the label on the right part
     */
    fun setTrailingPrimaryTextColor(@ColorInt textColor: Int) {
        if (textColor != 0) {
            trailingPrimaryTextView.setTextColor(textColor)
        }
    }

    /**
     * Sets the trailing custom text color programmatically.
     *
     * @param textColor the text color of the label on the right part
     */
    fun setTrailingSecondaryTextColor(@ColorInt textColor: Int) {
        if (textColor != 0) {
            trailingSecondaryTextView.setTextColor(textColor)
        }
    }

    /**
     * Sets the leading custom text color programmatically.
     *
     * @param textColor the text colors of the label on the left part
     */
    fun setLeadingPrimaryTextColor(textColor: ColorStateList?) {
        // A null value keeps the current colors instead of resetting them.
        if (textColor != null) {
            leadingPrimaryTextView.setTextColor(textColor)
        }
    }

    /**
     * Sets the leading custom text color programmatically.
     *
     * @param textColor the text colors of the label on the left part
     */
    fun setLeadingSecondaryTextColor(textColor: ColorStateList?) {
        if (textColor != null) {
            leadingSecondaryTextView.setTextColor(textColor)
        }
    }

    /**
     * Sets the leading custom text color programmatically.
     *
     * @param textColor the text colors of the label on the left part
     */
    fun setLeadingTextColor(textColor: ColorStateList?) {
        if (textColor != null) {
            leadingTextView.setTextColor(textColor)
        }
    }

    /**
     * Sets the trailing custom text color programmatically.
     *
     * @param textColor the text colors of the label on the right part
     */
    fun setTrailingPrimaryTextColor(textColor: ColorStateList?) {
        if (textColor != null) {
            trailingPrimaryTextView.setTextColor(textColor)
        }
    }

    /**
     * Sets the trailing custom text color programmatically.
     *
     * @param textColor the text colors of the label on the right part
     */
    fun setTrailingSecondaryTextColor(textColor: ColorStateList?) {
        if (textColor != null) {
            trailingSecondaryTextView.setTextColor(textColor)
        }
    }

    /**
     * Sets the leading custom drawable programmatically.
     *
     * @param drawable the drawable of the left part
     */
    fun setLeadingIconDrawable(drawable: Drawable?) {
        // A null drawable hides the icon. The leading container then stays visible only if the
        // leading text is non-empty.
        leadingIconView.setImageDrawable(drawable)
        leadingIconView.setVisible(drawable != null)
        leadingContainer.setVisible(
            if (drawable == null) leadingTextView.text.isNullOrEmpty().not()
            else true
        )
    }

    /**
     * Sets the leading custom tint for the image view programmatically.
     *
     * @param drawableTintColor the icon tint of the left part
     */
    fun setLeadingIconTint(drawableTintColor: ColorStateList?) {
        if (drawableTintColor != null) {
            ImageViewCompat.setImageTintList(leadingIconView, drawableTintColor)
        }
    }

    /**
     * Sets the trailing custom drawable programmatically.
     *
     * @param drawable the drawable of the right part
     */
    fun setTrailingIconDrawable(drawable: Drawable?) {
        // Only INTERACTIVE items accept a trailing icon. A null drawable leaves any current icon
        // and its visibility unchanged.
        with(componentAttributes) {
            if (listItemType == ListItemType.INTERACTIVE) {
                if (drawable != null) {
                    trailingIconView.setImageDrawable(drawable)
                    trailingIconView.setVisible(true)
                    updateConstraints()
                }
            }
        }
    }

    private fun inflateLayout(context: Context) {
        inflate(context, R.layout.otto_list_item_component, this)
    }

    private fun readAttributes(attrs: AttributeSet?) {
        val typedArray: TypedArray = context.obtainStyledAttributes(
            attrs, R.styleable.OttoListItemComponent
        )
        // All XML attributes are read once here. Later setters update this object instead of
        // re-reading XML.
        componentAttributes = Amount(typedArray)
    }

    // True when a leading or trailing primary container is visible together with its secondary one.
    private fun isAnyContainerVisible(): Boolean {
        return (
                leadingPrimaryContainer.visibility == VISIBLE &&
                        leadingSecondaryContainer.visibility == visibility
                ) || (
                trailingPrimaryContainer.visibility == VISIBLE &&
                        trailingSecondaryContainer.visibility == visibility
                )
    }

    /**
     * Every getter calls findViewById on each access, so it searches the hierarchy every time
     * instead of caching the view.
     */
    val leadingContainer: View
        get() = findViewById(R.id.list_item_leading_container)

    val leadingIconView: ImageView
        get() = findViewById(R.id.list_item_leading_icon_imageview)

    val leadingPrimaryContainer: LinearLayoutCompat
        get() = findViewById(R.id.list_item_leading_primary_container)

    val leadingPrimarySecondaryContainer: ConstraintLayout
        get() = findViewById(R.id.list_item_leading_primary_secondary_container)

    val leadingPrimaryTextView: TextView
        get() = findViewById(R.id.list_item_leading_primary_text_textview)

    val leadingSecondaryContainer: LinearLayoutCompat
        get() = findViewById(R.id.list_item_leading_secondary_container)

    val leadingSecondaryTextView: TextView
        get() = findViewById(R.id.list_item_leading_secondary_text_textview)

    val leadingTextView: TextView
        get() = findViewById(R.id.list_item_leading_text_textview)

    @Suppress("MemberVisibilityCanBePrivate")
    val listItemType: ListItemType
        get() = componentAttributes.listItemType

    val listItemHorizontalMode: HorizontalMode
        get() = componentAttributes.listItemHorizontalMode

    val trailingIconView: ImageView
        get() = findViewById(R.id.list_item_trailing_icon_imageview)

    val trailingPrimaryContainer: LinearLayoutCompat
        get() = findViewById(R.id.list_item_trailing_primary_container)

    val trailingPrimarySecondaryContainer: View
        get() = findViewById(R.id.list_item_trailing_primary_secondary_container)

    val trailingPrimaryTextView: TextView
        get() = findViewById(R.id.list_item_trailing_primary_text_textview)

    val trailingSecondaryContainer: LinearLayoutCompat
        get() = findViewById(R.id.list_item_trailing_secondary_container)

    val trailingSecondaryTextView: TextView
        get() = findViewById(R.id.list_item_trailing_secondary_text_textview)

    /**
     * Re-applies the leading alignment and the bottom constraints of the leading and trailing
     * parts depending on which containers are visible.
     */
    fun updateConstraints() {
        val isVisible = isAnyContainerVisible()
        val isTrailingVisible = trailingPrimarySecondaryContainer.visibility == VISIBLE
        // This applies the stored alignment with its own clone and apply. The set cloned below
        // already contains it, so the else branch can then override the leading container's top
        // and bottom.
        setLeadingContainerAlignment(componentAttributes.leadingContainerAlignment)
        // Cloning copies the current constraints of this layout, so applyTo only changes the
        // connections below and keeps all the others. A ConstraintSet that is not cloned would
        // replace every constraint with only these few.
        val constraintSet = ConstraintSet().apply {
            clone(this@OttoListItemComponent)
            if (isVisible) {
                clear(R.id.list_item_leading_primary_secondary_container, BOTTOM)
                clear(R.id.list_item_trailing_primary_secondary_container, BOTTOM)
            } else {
                // When isVisible is false, the leading container is tied to both parent edges.
                // That centers it vertically whatever alignment was stored.
                connect(R.id.list_item_leading_container, TOP, PARENT_ID, TOP)
                connect(R.id.list_item_leading_container, BOTTOM, PARENT_ID, BOTTOM)
                connect(R.id.list_item_leading_primary_secondary_container, BOTTOM, PARENT_ID, BOTTOM)
            }
            // The trailing icon loses its bottom link only when the trailing group is visible too.
            // Otherwise the icon and the trailing group are pinned to the parent bottom.
            if (isVisible && isTrailingVisible) {
                clear(R.id.list_item_trailing_icon_imageview, BOTTOM)
            } else {
                connect(R.id.list_item_trailing_primary_secondary_container, BOTTOM, PARENT_ID, BOTTOM)
                connect(R.id.list_item_trailing_icon_imageview, BOTTOM, PARENT_ID, BOTTOM)
            }
        }
        constraintSet.applyTo(this@OttoListItemComponent)
    }

    /**
     * Sets the list item mode programmatically.
     *
     * @param listItemHorizontalMode One of [HorizontalMode.DEFAULT], [HorizontalMode.AVERAGE], [HorizontalMode.FLEXIBLE].
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun setListItemHorizontalMode(
        listItemHorizontalMode: HorizontalMode,
        leadingHorizontalWeight: Float,
    ) {
        // The mode is stored so the listItemHorizontalMode getter reflects the latest call.
        componentAttributes.listItemHorizontalMode = listItemHorizontalMode
        val constraintSet = ConstraintSet()
        constraintSet.clone(this@OttoListItemComponent)

        // The weights in every mode add up to 10, so they act as a ratio between the two
        // containers when those containers form a weighted chain. DEFAULT gives a 62 to 38 split,
        // AVERAGE gives 50 to 50, and FLEXIBLE gives leadingHorizontalWeight to the leading side
        // and the rest of 10 to the trailing side. For example, a weight of 3 gives 3 and 7.
        when (listItemHorizontalMode) {
            HorizontalMode.DEFAULT -> {
                constraintSet.setHorizontalWeight(R.id.list_item_leading_primary_secondary_container, 6.2f)
                constraintSet.setHorizontalWeight(R.id.list_item_trailing_primary_secondary_container, 3.8f)
            }

            HorizontalMode.AVERAGE -> {
                constraintSet.setHorizontalWeight(R.id.list_item_leading_primary_secondary_container, 5.0f)
                constraintSet.setHorizontalWeight(R.id.list_item_trailing_primary_secondary_container, 5.0f)
            }

            HorizontalMode.FLEXIBLE -> {
                constraintSet.setHorizontalWeight(R.id.list_item_leading_primary_secondary_container, leadingHorizontalWeight)
                // Keeping leadingHorizontalWeight between 0 and 10 keeps both weights
                // non-negative. The weight itself is not stored, only the mode.
                constraintSet.setHorizontalWeight(R.id.list_item_trailing_primary_secondary_container, 10 - leadingHorizontalWeight)
            }
        }
        constraintSet.applyTo(this@OttoListItemComponent)
    }

    /**
     * Sets if duplicates states from parent.
     * @param isDuplicateParentStates - Status of parent states.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun setAllDuplicateParentStates(isDuplicateParentStates: Boolean) {
        // With this enabled, each child takes its drawable state, such as pressed or focused, from
        // its parent. Pressing the row then restyles the children too.
        leadingPrimaryContainer.isDuplicateParentStateEnabled = isDuplicateParentStates
        leadingContainer.isDuplicateParentStateEnabled = isDuplicateParentStates
        leadingSecondaryContainer.isDuplicateParentStateEnabled = isDuplicateParentStates
        leadingSecondaryContainer.isDuplicateParentStateEnabled = isDuplicateParentStates
        leadingPrimarySecondaryContainer.isDuplicateParentStateEnabled = isDuplicateParentStates
        leadingPrimaryTextView.isDuplicateParentStateEnabled = isDuplicateParentStates
        leadingSecondaryTextView.isDuplicateParentStateEnabled = isDuplicateParentStates
        leadingIconView.isDuplicateParentStateEnabled = isDuplicateParentStates
        trailingPrimaryContainer.isDuplicateParentStateEnabled = isDuplicateParentStates
        trailingSecondaryContainer.isDuplicateParentStateEnabled = isDuplicateParentStates
        trailingSecondaryContainer.isDuplicateParentStateEnabled = isDuplicateParentStates
        trailingPrimarySecondaryContainer.isDuplicateParentStateEnabled = isDuplicateParentStates
        trailingPrimaryTextView.isDuplicateParentStateEnabled = isDuplicateParentStates
        trailingSecondaryTextView.isDuplicateParentStateEnabled = isDuplicateParentStates
        trailingIconView.isDuplicateParentStateEnabled = isDuplicateParentStates
    }

    /**
     * Order matters here. The leading icon is set before the leading text because setLeadingText
     * reads the icon's visibility to decide the leading container's visibility. The trailing icon
     * comes after all trailing texts and custom layouts because it only calls updateConstraints
     * when it shows an icon, and updateConstraints reads the final container visibility.
     */
    private fun applyAttributes() {
        setListItemType(listItemType)
        setAllDuplicateParentStates(componentAttributes.isDuplicateParentStates)
        setListItemHorizontalMode(
            componentAttributes.listItemHorizontalMode,
            componentAttributes.leadingHorizontalWeight
        )
        setLeadingIconSize(type = componentAttributes.leadingIconSize)
        setLeadingContainerAlignment(componentAttributes.leadingContainerAlignment)
        setLeadingIconDrawable(componentAttributes.leadingIconDrawable)
        setLeadingIconTint(componentAttributes.leadingIconTint)
        setLeadingText(componentAttributes.leadingText)
        setLeadingTextColor(componentAttributes.leadingTextColor)
        setLeadingPrimaryText(componentAttributes.leadingPrimaryText)
        // The appearance is applied before the color, so an explicit leading primary color
        // overrides any color that comes from the text appearance.
        setLeadingPrimaryTexAppearance(componentAttributes.leadingPrimaryTextAppearance)
        setLeadingPrimaryTextColor(componentAttributes.leadingPrimaryTextColor)
        setLeadingPrimaryCustomLayout(componentAttributes.leadingPrimaryCustomLayout)
        setLeadingSecondaryText(componentAttributes.leadingSecondaryText)
        setLeadingSecondaryTexAppearance(componentAttributes.leadingSecondaryTextAppearance)
        setLeadingSecondaryTextColor(componentAttributes.leadingSecondaryTextColor)
        setLeadingSecondaryCustomLayout(componentAttributes.leadingSecondaryCustomLayout)
        setTrailingPrimaryText(componentAttributes.trailingPrimaryText)
        setTrailingPrimaryTextColor(componentAttributes.trailingPrimaryTextColor)
        setTrailingPrimaryTexAppearance(componentAttributes.trailingPrimaryTextAppearance)
        setTrailingPrimaryCustomLayout(componentAttributes.trailingPrimaryCustomLayout)
        setTrailingSecondaryText(componentAttributes.trailingSecondaryText)
        setTrailingSecondaryTextColor(componentAttributes.trailingSecondaryTextColor)
        setTrailingSecondaryTexAppearance(componentAttributes.trailingSecondaryTextAppearance)
        setTrailingSecondaryCustomLayout(componentAttributes.trailingSecondaryCustomLayout)
        setTrailingIconDrawable(componentAttributes.trailingIconDrawable)
        setTrailingIconTint(componentAttributes.trailingIconTint)
        setLeadingIconContentDescription(componentAttributes.leadingIconContentDescription)
        setLeadingTextContentDescription(componentAttributes.leadingTextContentDescription)
        setLeadingPrimaryTextContentDescription(componentAttributes.leadingPrimaryTextContentDescription)
        setLeadingSecondaryTextContentDescription(componentAttributes.leadingSecondaryTextContentDescription)
        setTrailingPrimaryTextContentDescription(componentAttributes.trailingPrimaryTextContentDescription)
        setTrailingSecondaryTextContentDescription(componentAttributes.trailingSecondaryTextContentDescription)
        setTrailingIconContentDescription(componentAttributes.trailingIconContentDescription)
        setGroupContentDescription(componentAttributes.groupContentDescription)
    }

    /**
     * Sets the content description for this component as a group.
     * @param contentDescription- this refers to the parameter [com.zalsavel.ui.components.listitem.OttoListItemComponent.contentDescription].
     */
    @Suppress("SameParameterValue", "MemberVisibilityCanBePrivate")
    fun setGroupContentDescription(contentDescription: String?) {
        // The two groups go back to the default accessibility handling.
        leadingPrimarySecondaryContainer.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_AUTO
        trailingPrimarySecondaryContainer.importantForAccessibility =
            IMPORTANT_FOR_ACCESSIBILITY_AUTO
        // The row is made focusable so accessibility focus can land on the whole item.
        isFocusable = true

        // A null or empty description leaves any description already set on the row unchanged.
        if (!contentDescription.isNullOrEmpty()) {
            setContentDescription(contentDescription)
        }
    }

    /**
     * Sets the alignment of the leading part inside this component.
     *
     * @param type the alignment type of the leading part.
     *
     */
    @Suppress("SameParameterValue", "MemberVisibilityCanBePrivate")
    fun setLeadingContainerAlignment(type: ContainerAlignment) {
        componentAttributes.leadingContainerAlignment = type
        val constraintSet: ConstraintSet = ConstraintSet().apply {
            clone(this@OttoListItemComponent)
            // Both edges are cleared first, so switching from CENTER to TOP or BOTTOM leaves no
            // stale connection on the other edge.
            clear(R.id.list_item_leading_container, TOP)
            clear(R.id.list_item_leading_container, BOTTOM)
        }
        with(type) {
            when (this) {
                ContainerAlignment.TOP -> {
                    constraintSet.connect(R.id.list_item_leading_container, TOP, PARENT_ID, TOP)
                }

                // CENTER links both edges to the parent, which centers the leading container
                // vertically.
                ContainerAlignment.CENTER -> {
                    constraintSet.connect(R.id.list_item_leading_container, TOP, PARENT_ID, TOP)
                    constraintSet.connect(R.id.list_item_leading_container, BOTTOM, PARENT_ID, BOTTOM)
                }

                ContainerAlignment.BOTTOM -> {
                    constraintSet.connect(R.id.list_item_leading_container, BOTTOM, PARENT_ID, BOTTOM)
                }
            }
        }
        constraintSet.applyTo(this)
    }

    /**
     * Sets the content description for the leading icon
     * @param contentDescription
     */
    @Suppress("SameParameterValue", "MemberVisibilityCanBePrivate")
    fun setLeadingIconContentDescription(contentDescription: String?) {
        leadingIconView.contentDescription = contentDescription
    }

    /**
     * Sets the size of the leading icon inside this component.
     *
     * @param type the size type of the leading icon.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun setLeadingIconSize(type: IconSize) {
        val size = when (type) {
            IconSize.SMALL -> resources.getDimensionPixelSize(
                R.dimen.iconSizeSmall
            )

            IconSize.MEDIUM -> resources.getDimensionPixelSize(
                R.dimen.iconSizeMedium
            )

            IconSize.LARGE -> resources.getDimensionPixelSize(
                R.dimen.iconSizeLarge
            )
        }
        // The existing layout params of the icon are changed in place. They are present because
        // the icon comes from the inflated layout.
        with(leadingIconView) {
            layoutParams.width = size
            layoutParams.height = size
        }
    }

    /**
     * Sets the custom leading layout
     *
     * @param customLayout the resource id of the custom layout of the left part
     */
    @Suppress("SameParameterValue", "MemberVisibilityCanBePrivate")
    fun setLeadingPrimaryCustomLayout(@LayoutRes customLayout: Int?) {
        // Null and 0 both mean "no custom layout", and the call then does nothing.
        if (customLayout != null && customLayout != 0) {
            LayoutInflater.from(context)
                .inflate(customLayout, leadingPrimaryContainer)
            // Index 1 is read as the view just inflated. This relies on the container holding
            // exactly one child from the layout before the first inflation.
            val secondView = leadingPrimaryContainer.getChildAt(1)
            leadingPrimaryCustomView = secondView
            leadingPrimaryContainer.setVisible(true)
            leadingPrimarySecondaryContainer.setVisible(true)
            updateConstraints()
        }
    }

    /**
     * Sets the text appearance for the leading primary text.
     *
     * @param textAppearance the resource id of the stylized attributes of the text style-typeface of the label on the left part
     */
    @Suppress("SameParameterValue", "MemberVisibilityCanBePrivate")
    fun setLeadingPrimaryTexAppearance(@StyleRes textAppearance: Int?) {
        if (textAppearance != null) {
            TextViewCompat.setTextAppearance(leadingPrimaryTextView, textAppearance)
        }
    }

    /**
     * Sets the text programmatically.
     *
     * @param text the text string value of the label on the left part
     */
    @Suppress("SameParameterValue", "MemberVisibilityCanBePrivate")
    fun setLeadingPrimaryText(text: String?) {
        // Null and empty text both hide the text view. The primary container stays visible while a
        // custom view exists.
        val isEmpty = text.isNullOrEmpty()
        leadingPrimaryTextView.text = text
        leadingPrimaryTextView.setVisible(isVisible = isEmpty.not())
        leadingPrimaryContainer.setVisible(isVisible = isEmpty.not() || leadingPrimaryCustomView != null)
        // The combined leading group is visible while either its primary or its secondary
        // container is visible. The bottom constraints depend on this, so updateConstraints runs
        // right after.
        leadingPrimarySecondaryContainer.setVisible(
            isVisible = (
                    leadingPrimaryContainer.visibility == VISIBLE ||
                            leadingSecondaryContainer.visibility == VISIBLE
                    )
        )
        updateConstraints()
    }

    /**
     * Sets the content description for the leading primary text view
     * @param contentDescription
     */
    @Suppress("SameParameterValue", "MemberVisibilityCanBePrivate")
    fun setLeadingPrimaryTextContentDescription(contentDescription: String?) {
        leadingPrimaryTextView.contentDescription = contentDescription
    }

    /**
     * Sets the custom leading layout
     *
     * @param customLayout the resource id of the custom layout of the left part
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun setLeadingSecondaryCustomLayout(@LayoutRes customLayout: Int?) {
        if (customLayout != null && customLayout != 0) {
            LayoutInflater.from(context)
                .inflate(customLayout, leadingSecondaryContainer)
            // Same as the primary case: index 1 is taken as the inflated view, which relies on one
            // existing child in the secondary container.
            val secondView = leadingSecondaryContainer.getChildAt(1)
            leadingSecondaryCustomView = secondView
            leadingSecondaryContainer.setVisible(true)
            leadingPrimarySecondaryContainer.setVisible(true)
            updateConstraints()
        }
    }

    /**
     * Sets the text appearance for the leading secondary text.
     *
     * @param textAppearance the resource id of the stylized attributes of the text style-typeface of the label on the left part
     */
    @Suppress("SameParameterValue", "MemberVisibilityCanBePrivate")
    fun setLeadingSecondaryTexAppearance(@StyleRes textAppearance: Int?) {
        if (textAppearance != null) {
            TextViewCompat.setTextAppearance(leadingSecondaryTextView, textAppearance)
        }
    }

    /**
     * Sets the text programmatically.
     *
     * @param text the text string value of the label on the left part
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun setLeadingSecondaryText(text: String?) {
        // Null and empty text both hide the text view. The secondary container stays visible while
        // a custom view exists.
        val isEmpty = text.isNullOrEmpty()
        leadingSecondaryTextView.text = text
        leadingSecondaryTextView.setVisible(isEmpty.not())
        leadingSecondaryContainer.setVisible(isEmpty.not() || leadingSecondaryCustomView != null)
        leadingPrimarySecondaryContainer.setVisible(
            isVisible = (
                    leadingPrimaryContainer.visibility == VISIBLE ||
                            leadingSecondaryContainer.visibility == VISIBLE
                    )
        )
        updateConstraints()
    }

    /**
     * Sets the content description for the leading secondary text view
     * @param contentDescription
     */
    fun setLeadingSecondaryTextContentDescription(contentDescription: String?) {
        leadingSecondaryTextView.contentDescription = contentDescription
    }

    /**
     * Sets the text programmatically.
     *
     * @param text the text string value of the label on the left part
     */
    @Suppress("SameParameterValue", "MemberVisibilityCanBePrivate")
    fun setLeadingText(text: String?) {
        val isEmpty = text.isNullOrEmpty()
        leadingTextView.text = text
        leadingTextView.setVisible(isEmpty.not())
        // The leading container stays visible while either the text or the icon is shown, so the
        // icon must already be set for this to be right.
        leadingContainer.setVisible(isEmpty.not() || leadingIconView.visibility == VISIBLE)
    }

    /**
     * Sets the content description for the leading text view
     * @param contentDescription
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun setLeadingTextContentDescription(contentDescription: String?) {
        leadingTextView.contentDescription = contentDescription
    }

    /**
     * Sets the list item type programmatically.
     *
     * @param listItemType One of [ListItemType.STATIC], [ListItemType.INTERACTIVE]
     */
    @Suppress("SameParameterValue", "MemberVisibilityCanBePrivate")
    fun setListItemType(listItemType: ListItemType) {
        // The type is stored, so the listItemType getter and setTrailingIconDrawable see the new
        // value.
        componentAttributes.listItemType = listItemType
        val horizontalPadding =
            resources.getDimensionPixelSize(R.dimen.listItemHorizontalPadding)
        val verticalPadding =
            resources.getDimensionPixelSize(R.dimen.listItemVerticalPadding)
        val interactiveMinimumHeight =
            resources.getDimensionPixelSize(R.dimen.listItemInteractiveMinHeight)
        val staticMinimumHeight =
            resources.getDimensionPixelSize(R.dimen.listItemStaticMinHeight)

        when (listItemType) {
            ListItemType.STATIC -> {
                minHeight = staticMinimumHeight
                setPadding(
                    horizontalPadding,
                    verticalPadding,
                    horizontalPadding,
                    verticalPadding
                )
            }

            // INTERACTIVE uses the horizontal padding on all four sides and a separate minimum
            // height. STATIC uses the vertical padding for the top and bottom.
            ListItemType.INTERACTIVE -> {
                minHeight = interactiveMinimumHeight
                setPadding(
                    horizontalPadding,
                    horizontalPadding,
                    horizontalPadding,
                    horizontalPadding
                )
                applyInteractiveStyle()
            }
        }
    }

    /**
     * Sets the content description for the trailing icon
     * @param contentDescription
     */
    @Suppress("SameParameterValue", "MemberVisibilityCanBePrivate")
    fun setTrailingIconContentDescription(contentDescription: String?) {
        trailingIconView.contentDescription = contentDescription
    }

    /**
     * Sets the trailing custom tint for the image view programmatically.
     *
     * @param drawableTintColorResColor the color of the icon tint of the right part
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun setTrailingIconTint(@ColorInt drawableTintColorResColor: Int) {
        with(drawableTintColorResColor) {
            if (this != 0) {
                ImageViewCompat.setImageTintList(trailingIconView, ColorStateList.valueOf(this))
            }
        }
    }

    /**
     * Sets the custom trailing layout
     *
     * @param customLayout the resource id of the custom layout of the right part
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun setTrailingPrimaryCustomLayout(@LayoutRes customLayout: Int?) {
        if (customLayout != null && customLayout != 0) {
            // Inflating with a parent attaches the layout to trailingPrimaryContainer, and the
            // container is then shown even when the primary text is empty.
            trailingPrimaryCustomView = LayoutInflater.from(context)
                .inflate(customLayout, trailingPrimaryContainer)
            trailingPrimaryContainer.setVisible(true)
            trailingPrimarySecondaryContainer.setVisible(true)
            updateConstraints()
        }
    }

    /**
     * Sets the text appearance for the trailing primary text.
     *
     * @param textAppearance the resource id of the stylized attributes of the text style-typeface of the label on the right part
     */
    @Suppress("SameParameterValue", "MemberVisibilityCanBePrivate")
    fun setTrailingPrimaryTexAppearance(@StyleRes textAppearance: Int?) {
        if (textAppearance != null) {
            TextViewCompat.setTextAppearance(trailingPrimaryTextView, textAppearance)
        }
    }

    /**
     * Sets the text programmatically.
     *
     * @param text the text string value of the label on the right part
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun setTrailingPrimaryText(text: String?) {
        // Null and empty text both hide the text view. The trailing primary container stays
        // visible while a custom view exists.
        val isEmpty = text.isNullOrEmpty()
        trailingPrimaryTextView.text = text
        trailingPrimaryTextView.setVisible(isVisible = isEmpty.not())
        trailingPrimaryContainer.setVisible(isVisible = isEmpty.not() || trailingPrimaryCustomView != null)
        trailingPrimarySecondaryContainer.setVisible(
            isVisible = (
                    trailingPrimaryContainer.visibility == VISIBLE ||
                            trailingSecondaryContainer.visibility == VISIBLE
                    )
        )
        updateConstraints()
    }

    /**
     * Sets the content description for the trailing primary text view
     * @param contentDescription
     */
    fun setTrailingPrimaryTextContentDescription(contentDescription: String?) {
        trailingPrimaryTextView.contentDescription = contentDescription
    }

    /**
     * Sets the custom trailing layout
     *
     * @param customLayout the resource id of the custom layout of the right part
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun setTrailingSecondaryCustomLayout(@LayoutRes customLayout: Int?) {
        if (customLayout != null && customLayout != 0) {
            // Inflating with a parent attaches the layout to trailingSecondaryContainer, and the
            // container is then shown even when the secondary text is empty.
            trailingSecondaryCustomView = LayoutInflater.from(context)
                .inflate(customLayout, trailingSecondaryContainer)
            trailingSecondaryContainer.setVisible(true)
            trailingPrimarySecondaryContainer.setVisible(true)
            updateConstraints()
        }
    }

    /**
     * Sets the text appearance for the trailing secondary text.
     *
     * @param textAppearance the resource id of the stylized attributes of the text style-typeface of the label on the right part
     */
    @Suppress("SameParameterValue", "MemberVisibilityCanBePrivate")
    fun setTrailingSecondaryTexAppearance(@StyleRes textAppearance: Int?) {
        if (textAppearance != null) {
            TextViewCompat.setTextAppearance(trailingSecondaryTextView, textAppearance)
        }
    }

    /**
     * Sets the text programmatically.
     *
     * @param text the text string value of the label on the right part
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun setTrailingSecondaryText(text: String?) {
        // Null and empty text both hide the text view. The trailing secondary container stays
        // visible while a custom view exists.
        val isEmpty = text.isNullOrEmpty()
        trailingSecondaryTextView.text = text
        trailingSecondaryTextView.setVisible(isVisible = isEmpty.not())
        trailingSecondaryContainer.setVisible(isVisible = isEmpty.not() || trailingSecondaryCustomView != null)
        trailingPrimarySecondaryContainer.setVisible(
            isVisible = (
                    trailingPrimaryContainer.visibility == VISIBLE ||
                            trailingSecondaryContainer.visibility == VISIBLE
                    )
        )
        updateConstraints()
    }

    /**
     * Sets the content description for the trailing secondary text view
     * @param contentDescription
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun setTrailingSecondaryTextContentDescription(contentDescription: String?) {
        trailingSecondaryTextView.contentDescription = contentDescription
    }
}
