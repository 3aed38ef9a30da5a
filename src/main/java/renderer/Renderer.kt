/*
 * Implementations turn RenderOptions into a new bitmap, or into null.
 */
package renderer

import android.graphics.Bitmap

interface Renderer {

    /**
     * Returns null when the options cannot be drawn.
     */
    fun render(options: RenderOptions): Bitmap?
}
