package com.fenvevo.base.common.di

import javax.inject.Provider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import javax.inject.Inject

class InjectFragmentFactory @Inject constructor(
    private val providerMap: @JvmSuppressWildcards Map<Class<out Fragment>, Provider<Fragment>>,
) : FragmentFactory() {

    /**
     * Classes with no exact or subclass provider fall back to FragmentFactory's default
     * instantiation, which needs a public no-argument constructor.
     */
    override fun instantiate(classLoader: ClassLoader, className: String): Fragment {
        return loadFragmentClass(classLoader, className).let { clazz ->
            // Without an exact match, use the first provider registered for a subclass of the requested class
            providerMap[clazz] ?: providerMap.entries
                .firstOrNull { entry ->
                    clazz.isAssignableFrom(entry.key)
                }?.value
        }?.get() ?: super.instantiate(classLoader, className)
    }
}
