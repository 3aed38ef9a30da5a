/*
 * Turns JSON text into objects of a class, or of a generic type captured by a TypeWrapper
 * subclass.
 */
package com.zalsavel.android.serialization

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import kotlin.reflect.KClass

interface JsonDeserializer {

    fun <T : Any> deserialize(json: String, type: KClass<T>): T
    fun <T : Any> deserialize(json: String, typeWrapper: TypeWrapper<T>): T

    /**
     * Captures a generic type: `object : TypeWrapper<List<Foo>>() {}`.
     */
    abstract class TypeWrapper<T : Any> {
        /**
         * Reads T from the direct superclass, so the wrapper must subclass TypeWrapper directly
         * with a concrete T; TypeWrapper<List<Foo>> gives rawType List.
         */
        private val type: Type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]

        val rawType: Class<*> = (if (type is ParameterizedType) type.rawType else type) as Class<*>
        val genericTypeArguments: Array<Type> = type.getGenericTypeArguments()
    }

    companion object {
        fun create(): JsonDeserializer = JsonDeserializerImpl()
    }
}
