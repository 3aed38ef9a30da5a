/*
 * Leading icon sizes, read from XML by ordinal: SMALL is 0, MEDIUM 1, LARGE 2.
 */
package listitem

enum class IconSize {
    SMALL,
    MEDIUM,
    LARGE,
}
