/*
 * Deserializes JSON text by running one shared JsonParser with a fresh context chosen by target
 * type. Each call then casts the object the context built to the requested type. For generic
 * targets, the raw type and its type arguments go to the context.
 */
package com.zalsavel.android.serialization

import kotlin.jvm.java
import kotlin.jvm.javaObjectType
import kotlin.reflect.KClass

class JsonDeserializerImpl : JsonDeserializer {

    /**
     * Reused across calls; each call's result lives in its own context object.
     */
    private val parser = JsonParser()

    override fun <T : Any> deserialize(json: String, typeWrapper: JsonDeserializer.TypeWrapper<T>): T {
        val genericTypeArguments = typeWrapper.genericTypeArguments
        val context = GenericJsonDeserializerContext(typeWrapper.rawType, *genericTypeArguments)
        parser.parse(json, context)
        // The cast is unchecked because T is erased, so a wrong result type shows up only where
        // the caller uses the value.
        @Suppress("UNCHECKED_CAST")
        return (context.deserializedObject as T)
    }

    /**
     * Uses javaObjectType so a primitive KClass such as Int can cast a boxed Integer, which the
     * primitive class rejects. The !! turns a null result into a NullPointerException.
     */
    override fun <T : Any> deserialize(json: String, type: KClass<T>): T {
        return if (type.java.isJsonElement()) {
            val context = JsonElementDeserializerContext()
            parser.parse(json, context)
            type.java.cast(context.deserializedObject)!!
        } else {
            val context = GenericJsonDeserializerContext(type.java)
            parser.parse(json, context)
            type.javaObjectType.cast(context.deserializedObject)!!
        }
    }
}
