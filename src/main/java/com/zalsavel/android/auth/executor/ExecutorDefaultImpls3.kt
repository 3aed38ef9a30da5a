/*
 * A callback that takes any value, including null, and ignores it.
 */
package com.zalsavel.android.auth.executor

internal object ExecutorDefaultImpls3 : Function1<Any?, Unit> {
    operator override fun invoke(value: Any?): Unit {
    }
}
