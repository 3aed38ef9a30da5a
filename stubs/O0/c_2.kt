// Stand-in for the touch areas of the touch pinpad's device SDK (proprietary, served by no registry):
// the screen rectangles left to the app while the pinpad locks the UI, and their builder.
package O0

import android.graphics.Rect

class c_2(val areas: List<Rect>, val flags: BooleanArray) {
    class a_2 {
        private val areas = mutableListOf<Rect>()
        private val flags = BooleanArray(3)

        fun c(enabled: Boolean) = apply { flags[0] = enabled }
        fun d(enabled: Boolean) = apply { flags[1] = enabled }
        fun e(enabled: Boolean) = apply { flags[2] = enabled }
        fun a(left: Int, top: Int, right: Int, bottom: Int) = apply { areas += Rect(left, top, right, bottom) }
        fun b() = c_2(areas.toList(), flags.copyOf())
    }
}
