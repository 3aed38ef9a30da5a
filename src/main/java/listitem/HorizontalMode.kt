/*
 * Horizontal modes of a list item, read from XML by ordinal: DEFAULT is 0, AVERAGE 1, FLEXIBLE 2.
 */
package listitem

enum class HorizontalMode {
    DEFAULT,
    AVERAGE,
    FLEXIBLE,
}
