/*
 * STATIC is ordinal 0, which is also the value used when the attribute is unset.
 */
package listitem

/**
 * Attribute values are ordinals, so the order matches the listItemType enum in attrs.
 */
enum class ListItemType {
    STATIC,
    INTERACTIVE,
}
