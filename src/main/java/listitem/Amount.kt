/*
 * Reads every list item attribute from the TypedArray in the constructor, keeps the values as
 * properties and then recycles the array, so it is never touched again. Enum attributes are stored
 * as ordinals and mapped through values(). Strings, drawables and colour lists are null when
 * absent, while an unset layout or text appearance reference is turned from 0 into null.
 */
package listitem

import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import ui.R

/**
 * The XML attributes of an OttoListItemComponent, read once. Type, horizontal mode and alignment
 * change later through the component's setters.
 */
data class Amount(private val attrsTypedArray: TypedArray) {

    /**
     * These three have public setters, unlike the properties below; their initial values are only
     * placeholders, because init overwrites them.
     */
    var listItemType: ListItemType = ListItemType.STATIC
    var listItemHorizontalMode: HorizontalMode = HorizontalMode.DEFAULT
    var leadingContainerAlignment: ContainerAlignment = ContainerAlignment.CENTER

    /**
     * Read-only from outside: each of these is assigned once in init from its attribute, and the
     * declared value only holds until then.
     */
    var isDuplicateParentStates: Boolean = false
        private set
    var leadingHorizontalWeight: Float = DEFAULT_LEADING_WEIGHT
        private set
    var leadingIconSize: IconSize = IconSize.MEDIUM
        private set
    var leadingIconDrawable: Drawable? = null
        private set
    var leadingIconTint: ColorStateList? = null
        private set
    var leadingText: String? = null
        private set
    var leadingTextColor: ColorStateList? = null
        private set
    var leadingPrimaryText: String? = null
        private set
    var leadingPrimaryTextAppearance: Int? = null
        private set
    var leadingPrimaryTextColor: ColorStateList? = null
        private set
    var leadingPrimaryCustomLayout: Int? = null
        private set
    var leadingSecondaryText: String? = null
        private set
    var leadingSecondaryTextAppearance: Int? = null
        private set
    var leadingSecondaryTextColor: ColorStateList? = null
        private set
    var leadingSecondaryCustomLayout: Int? = null
        private set
    var trailingPrimaryText: String? = null
        private set
    var trailingPrimaryTextColor: ColorStateList? = null
        private set
    var trailingPrimaryTextAppearance: Int? = null
        private set
    var trailingPrimaryCustomLayout: Int? = null
        private set
    var trailingSecondaryText: String? = null
        private set
    var trailingSecondaryTextColor: ColorStateList? = null
        private set
    var trailingSecondaryTextAppearance: Int? = null
        private set
    var trailingSecondaryCustomLayout: Int? = null
        private set
    var trailingIconDrawable: Drawable? = null
        private set
    /**
     * Unlike the other colours, this is a single colour int rather than a ColorStateList, so it
     * carries no per-state variants, and it is 0 when the attribute is absent.
     */
    var trailingIconTint: Int = 0
        private set
    var leadingIconContentDescription: String? = null
        private set
    var leadingTextContentDescription: String? = null
        private set
    var leadingPrimaryTextContentDescription: String? = null
        private set
    var leadingSecondaryTextContentDescription: String? = null
        private set
    var trailingPrimaryTextContentDescription: String? = null
        private set
    var trailingSecondaryTextContentDescription: String? = null
        private set
    var trailingIconContentDescription: String? = null
        private set
    var groupContentDescription: String? = null
        private set

    /**
     * Every read sits inside try, so the recycle in finally runs even when a lookup throws.
     */
    init {
        try {
            with(attrsTypedArray) {
                // The stored integer is an ordinal: 0 or an absent attribute gives STATIC, 1 gives
                // INTERACTIVE. Any larger value throws ArrayIndexOutOfBoundsException, and finally
                // still recycles the array.
                listItemType = ListItemType.values()[getInt(R.styleable.OttoListItemComponent_listItemType, 0)]
                listItemHorizontalMode = HorizontalMode.values()[getInt(R.styleable.OttoListItemComponent_listItemHorizontalMode, 0)]
                // When the attribute is absent this falls back to CENTER's ordinal, 1, rather than
                // 0, so an item without it gets CENTER, not TOP.
                leadingContainerAlignment = ContainerAlignment.values()[
                    getInt(R.styleable.OttoListItemComponent_listItemLeadingContainerAlignment, ContainerAlignment.CENTER.ordinal)]
                isDuplicateParentStates = getBoolean(R.styleable.OttoListItemComponent_listItemDuplicateParentStates, false)
                // Without the attribute the weight is 6.2, the same constant the property starts
                // with.
                leadingHorizontalWeight = getFloat(R.styleable.OttoListItemComponent_listItemLeadingHorizontalWeight, DEFAULT_LEADING_WEIGHT)
                // When the attribute is absent this falls back to MEDIUM's ordinal, 1, which
                // matches the property's initial value.
                leadingIconSize = IconSize.values()[getInt(R.styleable.OttoListItemComponent_listItemLeadingIconSize, IconSize.MEDIUM.ordinal)]
                // getDrawable and getString return null when the attribute is absent, and the
                // nullable properties pass that on unchanged.
                leadingIconDrawable = getDrawable(R.styleable.OttoListItemComponent_listItemLeadingIcon)
                // A null here means the attribute was not set, which stays distinct from any real
                // colour.
                leadingIconTint = getColorStateList(R.styleable.OttoListItemComponent_listItemLeadingIconTint)
                leadingText = getString(R.styleable.OttoListItemComponent_listItemLeadingText)
                leadingTextColor = getColorStateList(R.styleable.OttoListItemComponent_listItemLeadingTextColor)
                leadingPrimaryText = getString(R.styleable.OttoListItemComponent_listItemLeadingPrimaryText)
                // Resource references go through resourceOrNull, so an unset attribute becomes
                // null instead of resource id 0.
                leadingPrimaryTextAppearance = resourceOrNull(R.styleable.OttoListItemComponent_listItemLeadingPrimaryTextAppearance)
                leadingPrimaryTextColor = getColorStateList(R.styleable.OttoListItemComponent_listItemLeadingPrimaryTextColor)
                leadingPrimaryCustomLayout = resourceOrNull(R.styleable.OttoListItemComponent_listItemLeadingPrimaryCustomLayout)
                leadingSecondaryText = getString(R.styleable.OttoListItemComponent_listItemLeadingSecondaryText)
                leadingSecondaryTextAppearance = resourceOrNull(R.styleable.OttoListItemComponent_listItemLeadingSecondaryTextAppearance)
                leadingSecondaryTextColor = getColorStateList(R.styleable.OttoListItemComponent_listItemLeadingSecondaryTextColor)
                leadingSecondaryCustomLayout = resourceOrNull(R.styleable.OttoListItemComponent_listItemLeadingSecondaryCustomLayout)
                trailingPrimaryText = getString(R.styleable.OttoListItemComponent_listItemTrailingPrimaryText)
                trailingPrimaryTextColor = getColorStateList(R.styleable.OttoListItemComponent_listItemTrailingPrimaryTextColor)
                trailingPrimaryTextAppearance = resourceOrNull(R.styleable.OttoListItemComponent_listItemTrailingPrimaryTextAppearance)
                trailingPrimaryCustomLayout = resourceOrNull(R.styleable.OttoListItemComponent_listItemTrailingPrimaryCustomLayout)
                trailingSecondaryText = getString(R.styleable.OttoListItemComponent_listItemTrailingSecondaryText)
                trailingSecondaryTextColor = getColorStateList(R.styleable.OttoListItemComponent_listItemTrailingSecondaryTextColor)
                trailingSecondaryTextAppearance = resourceOrNull(R.styleable.OttoListItemComponent_listItemTrailingSecondaryTextAppearance)
                trailingSecondaryCustomLayout = resourceOrNull(R.styleable.OttoListItemComponent_listItemTrailingSecondaryCustomLayout)
                trailingIconDrawable = getDrawable(R.styleable.OttoListItemComponent_listItemTrailingIcon)
                // A plain colour int with default 0, so an unset tint and a fully transparent
                // black both read as 0.
                trailingIconTint = getColor(R.styleable.OttoListItemComponent_listItemTrailingIconTint, 0)
                leadingIconContentDescription = getString(R.styleable.OttoListItemComponent_listItemLeadingIconContentDescription)
                leadingTextContentDescription = getString(R.styleable.OttoListItemComponent_listItemLeadingTextContentDescription)
                leadingPrimaryTextContentDescription = getString(R.styleable.OttoListItemComponent_listItemLeadingPrimaryTextContentDescription)
                leadingSecondaryTextContentDescription = getString(R.styleable.OttoListItemComponent_listItemLeadingSecondaryTextContentDescription)
                trailingPrimaryTextContentDescription = getString(R.styleable.OttoListItemComponent_listItemTrailingPrimaryTextContentDescription)
                trailingSecondaryTextContentDescription = getString(R.styleable.OttoListItemComponent_listItemTrailingSecondaryTextContentDescription)
                trailingIconContentDescription = getString(R.styleable.OttoListItemComponent_listItemTrailingIconContentDescription)
                groupContentDescription = getString(R.styleable.OttoListItemComponent_listItemGroupContentDescription)
            }
        } finally {
            attrsTypedArray.recycle()
        }
    }

    /**
     * getResourceId returns the default 0 when the attribute is absent or is not a reference, and
     * 0 is never a valid resource id, so takeIf turns it into null. An unset layout gives null,
     * while a set one gives its id.
     */
    private fun TypedArray.resourceOrNull(index: Int): Int? =
        getResourceId(index, 0).takeIf { it != 0 }

    /**
     * Prints only the wrapped array, not the values read from it. Because attrsTypedArray is the
     * sole constructor property, the data class's equals and hashCode also compare only that
     * array.
     */
    override fun toString() = "OttoListItemAttr(attrsTypedArray=$attrsTypedArray)"

    private companion object {
        /** The DEFAULT mode's share of the leading side, out of 10. */
        const val DEFAULT_LEADING_WEIGHT = 6.2f
    }
}
