/*
 * A no-argument callback that does nothing and returns Unit.
 */
package com.zalsavel.android.auth.executor

internal object ExecutorDefaultImpls9 : Function0<Unit> {
    operator override fun invoke(): Unit {
    }
}
