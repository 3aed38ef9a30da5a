/*
 * Pairs each palette with a fixed index and a color resource; lookups match on that index, not on
 * the ordinal.
 */
package illustration

import com.altavo.R.color as ColorIds

enum class Palette(val index: Int, val colorRes: Int) {
    DEFAULT(0, ColorIds.palette_default),
    MAGNETIC(1, ColorIds.palette_magnetic),
    LILAC(2, ColorIds.palette_lilac),
    TURMERIC(3, ColorIds.palette_turmeric),
    MINT(4, ColorIds.palette_mint),
    SALMON(5, ColorIds.palette_salmon);

    companion object PaletteLookup {
        fun fromIndex(tag: Int): Palette {
            // Scans in order; an unknown tag such as 9 gives DEFAULT rather than throwing.
            return values().find { it.index == tag } ?: DEFAULT
        }
    }
}
