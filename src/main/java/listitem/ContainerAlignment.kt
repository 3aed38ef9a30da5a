/*
 * Leading container alignments, read from XML by ordinal: TOP is 0, CENTER 1, BOTTOM 2.
 */
package listitem

enum class ContainerAlignment {
    TOP,
    CENTER,
    BOTTOM,
}
