@file:JvmName("CoroutineDispatchers")

package coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * The dispatcher readers run their transport work on.
 */
fun dispatcher(): CoroutineDispatcher = Dispatchers.IO
