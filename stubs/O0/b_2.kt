// Stand-in for the pinpad manager of the touch pinpad's device SDK (proprietary, served by no
// registry): the SDK's set-up call and the pinpad's streams, which only the touch hardware has, so
// here there are none.
package O0

import android.content.Context
import java.io.InputStream
import java.io.OutputStream

class b_2 {
    val input: InputStream? = null
    val output: OutputStream? = null

    companion object {
        /** Sets the SDK up for the application; nothing to set up without the hardware. */
        @JvmStatic
        fun a(context: Context) = Unit
    }
}
