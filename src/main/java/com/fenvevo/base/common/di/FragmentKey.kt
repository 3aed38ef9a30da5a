/*
 * Declares an annotation, kept at runtime so reflection can read it, that tags an element with a
 * Fragment class as its key.
 */
package com.fenvevo.base.common.di

import androidx.fragment.app.Fragment
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention
import kotlin.reflect.KClass

@Retention(AnnotationRetention.RUNTIME)
annotation class FragmentKey(val value: KClass<out Fragment>)
