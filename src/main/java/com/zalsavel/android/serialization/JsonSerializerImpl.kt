/*
 * Turns an object graph into JsonElement trees by recursion. A fixed chain of type tests sends
 * each value to a primitive, an array or an object. Any unmatched class is read by reflection,
 * using only the fields marked with JsonSerialize. `serializeToString` builds the tree first and
 * then relies on the elements' `toString` for the text.
 */
package com.zalsavel.android.serialization

import com.zalsavel.android.serialization.annotations.JsonSerialize
import java.math.BigDecimal
import kotlin.reflect.KClass

class JsonSerializerImpl : JsonSerializer {

    override fun serializeToJson(obj: Any?): JsonElement {

        // Null elements inside collections, arrays, maps and fields also come back through here,
        // so each one becomes a JsonNull.
        if (obj == null) {
            return JsonNull()
        }

        val c = obj.javaClass
        val root: JsonElement

        // The first matching test decides the output. Class and KClass objects therefore become
        // their JVM name, for example "java.lang.String", and are never read field by field.
        root = if (obj is Class<*>) {
            JsonPrimitive(((obj as Class<*>)).name)
        } else if (obj is KClass<*>) {
            JsonPrimitive((obj as KClass<*>).java.name)
        } else if (c.isBigDecimal()) {
            JsonPrimitive(obj as BigDecimal)
        } else if (c.isEnum) {
            // Enums are written by constant name, so Color.RED becomes "RED".
            JsonPrimitive((obj as Enum<*>).name)
        } else if (c.isBoolean()) {
            JsonPrimitive(obj as Boolean)
        } else if (c.isInt()) {
            JsonPrimitive(obj as Int)
        } else if (c.isLong()) {
            JsonPrimitive(obj as Long)
        } else if (c.isShort()) {
            JsonPrimitive(obj as Short)
        } else if (c.isFloat()) {
            JsonPrimitive(obj as Float)
        } else if (c.isDouble()) {
            JsonPrimitive(obj as Double)
        } else if (c.isString()) {
            JsonPrimitive(obj as String)
        } else if (c.isIterable()) {
            val array = JsonArray()
            (obj as Iterable<*>).forEach { el -> array.push(serializeToJson(el)) }
            array
        } else if (c.isArray) {
            val array = JsonArray()
            // Reflective access covers primitive arrays such as IntArray. Each element is boxed
            // before the recursive call.
            for (i in 0 until java.lang.reflect.Array.getLength(obj)) array.push(serializeToJson(java.lang.reflect.Array.get(obj, i)))
            array
        } else if (c.isMap()) {
            val array = JsonObject()
            obj as Map<*, *>
            // Keys are written as their `toString()`, so a null key becomes "null".
            obj.entries.forEach { e -> array.put(e.key.toString(), serializeToJson(e.value)) }
            array
        } else {
            val o = JsonObject()

            val annotatedFields = c.getAllFields().filter { it.isAnnotationPresent(JsonSerialize::class.java) }.map { it to it.getAnnotation(JsonSerialize::class.java) }.toMap()
            // Property annotations may sit on synthetic "...$annotations" methods; look up the field named by the prefix.
            val annotatedMethods =
                c.getAllMethods().filter { it.isAnnotationPresent(JsonSerialize::class.java) }.map {
                    // Takes the text before "$annotations", so a method named "count$annotations"
                    // looks up the field "count". When no field is found, the entry's key is null.
                    val field =
                        c.findField(it.name.split("\$annotations").first())
                    field to it.getAnnotation(JsonSerialize::class.java)
                }.toMap()

            (annotatedFields + annotatedMethods).forEach { (field, json) ->
                if (field != null) {
                    val accessible = field.isAccessible
                    // Private fields are opened only for the read, and the previous accessibility
                    // is restored after the value is stored.
                    field.isAccessible = true
                    val value = serializeToJson(field.get(obj))
                    // The annotation's `value` becomes the JSON key, not the field's own name.
                    o.put(json.value, value)
                    field.isAccessible = accessible
                }
            }

            o
        }

        return root
    }

    override fun serializeToString(obj: Any?): String {
        // Builds the whole tree first, then renders it through JsonElement `toString`.
        return serializeToJson(obj).toString()
    }
}
