/*
 * DEFAULT is ordinal 0, the value used when the attribute is unset; SMALL is 1.
 */
package sectionheaderconfig

/**
 * Attribute values are ordinals, so the order matches the sectionHeaderType enum in attrs.
 */
enum class SectionHeaderType {
    DEFAULT,
    SMALL,
}
