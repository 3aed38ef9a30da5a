/*
 * Writes to Logcat under one fixed tag; warn, warning and error only forward to w and e, so each
 * level has a single place that writes.
 */
package logging

import android.util.Log

/**
 * The app's log facade, imported in the tree as logging.Logger and (older call sites) as
 * Logger2; it writes to Logcat.
 */
object Logger {

    private const val TAG = "Logger"

    @JvmStatic
    fun log(message: String?) {
        // A null message is logged as an empty string.
        Log.i(TAG, message.orEmpty())
    }

    @JvmStatic
    @JvmOverloads
    fun debug(message: String, throwable: Throwable? = null) {
        Log.d(TAG, message, throwable)
    }

    @JvmStatic
    fun w(message: String?) {
        Log.w(TAG, message.orEmpty())
    }

    @JvmStatic
    fun warn(message: String) = w(message)

    @JvmStatic
    fun warning(message: String) = w(message)

    @JvmStatic
    fun e(message: String?) {
        Log.e(TAG, message.orEmpty())
    }

    @JvmStatic
    fun error(message: String) = e(message)

    /** For states that should not happen: logged as errors with the stack of the call. */
    @JvmStatic
    fun exception(message: String) {
        Log.e(TAG, message, IllegalStateException(message))
    }
}
