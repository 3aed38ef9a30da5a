/*
 * Exposes Moshi's raw-type lookup as an extension on any reflected Type.
 */
@file:JvmName("y_2")

package com.squareup.moshi

import java.lang.reflect.Type

fun Type.a(): Class<*> = Types.getRawType(this)
