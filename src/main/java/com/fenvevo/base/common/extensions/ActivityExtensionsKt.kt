/*
 * Activity helpers for lazy intent extras, NavController lookup, lifecycle-bound LiveData
 * observation and restarting with a new intent.
 */
package com.fenvevo.base.common.extensions

import android.app.Activity
import android.content.Intent
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.navigation.fragment.NavHostFragment

/**
 * Runs once, on first access; a missing extra or one of another type throws
 * IllegalArgumentException.
 */
inline fun <reified T> Activity.extra(key: String): Lazy<T> = lazy {
    intent.extras?.get(key) as? T
        ?: throw IllegalArgumentException("didn't find extra with key $key")
}

/**
 * Throws if the fragment at id is absent or is not a NavHostFragment.
 */
fun AppCompatActivity.getNavController(@IdRes id: Int) =
    (supportFragmentManager.findFragmentById(id) as NavHostFragment).navController

inline fun <reified T> LifecycleOwner.observe(liveData: LiveData<T>, crossinline callback: (T) -> Unit) {
    liveData.observe(this, Observer<T> { callback(it) })
}

fun Activity.recreateWithIntent(
    intent: Intent,
    overrideTransition: Boolean = true
) {
    finish()
    startActivity(intent)
    if (overrideTransition) {
        // Passing zero for both animations makes the swap to the new activity show no transition.
        overridePendingTransition(0, 0)
    }
}
