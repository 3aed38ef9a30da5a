@file:JvmName("ModuleStoreKt")

package com.torlatro.sdk.core

inline fun <reified T : Module> Register.require(): T {
    // Only a ModuleStore can be searched. Any other Register implementation fails here.
    val store = this as? ModuleStore ?: error("Register is not implemented correctly.")
    val module = store.fetch(T::class.java)
    // A missing module fails the type check as well
    if (module !is T) {
        error("No module found for: ${T::class.java}")
    }
    return module
}
