/*
 * Bundles a reflected constructor with its parameter classes, generic parameter types and
 * annotations so callers can read them together.
 */
package com.zalsavel.android.serialization

import java.lang.reflect.Constructor
import java.lang.reflect.Type

internal class ConstructorInfo(val constructor: Constructor<*>,
                      val parameterTypes: Array<Class<*>>,
                      val genericParameterTypes: Array<out Type>,
                      val parameterAnnotations: Iterable<Annotation>)
