/*
 * A callback that takes a Throwable and silently ignores it.
 */
package com.zalsavel.android.auth.executor

internal object ExecutorDefaultImpls10 : Function1<Throwable, Unit> {
    operator override fun invoke(it: Throwable): Unit {
    }
}
