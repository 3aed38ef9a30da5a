/*
 * Reflection helpers that classify a Class or Type for serialization code. Field and method
 * lookups walk up the superclass chain. The is* checks test a class against collection, numeric,
 * string and JSON-element types. Each uses isAssignableFrom, so it is true for the named type and
 * any subtype. The numeric and boolean checks test both the boxed and the primitive class.
 */
package com.zalsavel.android.serialization

import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.math.BigDecimal
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.LinkedList
import java.util.TreeMap
import kotlin.jvm.javaObjectType
import kotlin.jvm.javaPrimitiveType

/**
 * Declared fields come before superclass fields in the array, so a subclass field hides an
 * inherited field of the same name; returns null when no level has the name.
 */
fun Class<*>.findField(name: String): Field? {
    return getAllFields().find { it.name == name }
}

/**
 * Recurses until superclass is null, at Object, an interface or a primitive, and appends each
 * level's declared fields, private and static ones included; fields declared on implemented
 * interfaces are not collected.
 */
fun Class<*>.getAllFields(): Array<Field> {
    val declaredFields = declaredFields
    val superFields = superclass?.getAllFields() ?: arrayOf()
    return (declaredFields + superFields)
}

/**
 * Same walk as getAllFields; an overridden method appears once per declaring class, with the
 * subclass version first.
 */
fun Class<*>.getAllMethods(): Array<Method> {
    val declaredFields = declaredMethods
    val superFields = superclass?.getAllMethods() ?: arrayOf()
    return (declaredFields + superFields)
}

/**
 * Only a ParameterizedType has arguments, e.g. List<String> gives [String]; a raw Class or any
 * other Type gives an empty array.
 */
fun Type.getGenericTypeArguments(): Array<Type> {
    return (this as? ParameterizedType)?.actualTypeArguments ?: arrayOf()
}

fun Class<*>.isArrayList(): Boolean {
    return ArrayList::class.java.isAssignableFrom(this)
}

fun Class<*>.isBigDecimal(): Boolean {
    return BigDecimal::class.java.isAssignableFrom(this)
}

/**
 * Boolean::class.java is the primitive boolean class, so the javaObjectType test is what matches
 * java.lang.Boolean.
 */
fun Class<*>.isBoolean(): Boolean {
    return Boolean::class.java.isAssignableFrom(this) || Boolean::class.javaObjectType.isAssignableFrom(this) ||
            Boolean::class.javaPrimitiveType?.isAssignableFrom(this) == true
}

fun Class<*>.isCollection(): Boolean {
    return Collection::class.java.isAssignableFrom(this)
}

fun Class<*>.isDouble(): Boolean {
    return Double::class.java.isAssignableFrom(this) || Double::class.javaObjectType.isAssignableFrom(this) ||
            Double::class.javaPrimitiveType?.isAssignableFrom(this) == true
}

fun Class<*>.isFloat(): Boolean {
    return Float::class.java.isAssignableFrom(this) || Float::class.javaObjectType.isAssignableFrom(this) ||
            Float::class.javaPrimitiveType?.isAssignableFrom(this) == true
}

fun Class<*>.isHashMap(): Boolean {
    return HashMap::class.java.isAssignableFrom(this)
}

fun Class<*>.isHashSet(): Boolean {
    return HashSet::class.java.isAssignableFrom(this)
}

/**
 * Matches int and java.lang.Integer only; Long, Short and other Number types do not pass.
 */
fun Class<*>.isInt(): Boolean {
    return Int::class.java.isAssignableFrom(this) || Int::class.javaObjectType.isAssignableFrom(this) ||
            Int::class.javaPrimitiveType?.isAssignableFrom(this) == true
}

fun Class<*>.isIterable(): Boolean {
    return Iterable::class.java.isAssignableFrom(this)
}

/**
 * JsonDeserializerImpl uses this to decide whether to build a raw element tree instead of a typed
 * object.
 */
fun Class<*>.isJsonElement(): Boolean {
    return JsonElement::class.java.isAssignableFrom(this)
}

fun Class<*>.isLinkedHashSet(): Boolean {
    return LinkedHashSet::class.java.isAssignableFrom(this)
}

fun Class<*>.isLinkedList(): Boolean {
    return LinkedList::class.java.isAssignableFrom(this)
}

fun Class<*>.isList(): Boolean {
    return List::class.java.isAssignableFrom(this)
}

fun Class<*>.isLong(): Boolean {
    return Long::class.java.isAssignableFrom(this) || Long::class.javaObjectType.isAssignableFrom(this) ||
            Long::class.javaPrimitiveType?.isAssignableFrom(this) == true
}

fun Class<*>.isMap(): Boolean {
    return Map::class.java.isAssignableFrom(this)
}

/**
 * Kotlin's List and MutableList both map to java.util.List, so this matches the same classes as
 * isList.
 */
fun Class<*>.isMutableList(): Boolean {
    return List::class.java.isAssignableFrom(this)
}

fun Class<*>.isMutableMap(): Boolean {
    return Map::class.java.isAssignableFrom(this)
}

fun Class<*>.isMutableSet(): Boolean {
    return Set::class.java.isAssignableFrom(this)
}

fun Class<*>.isSet(): Boolean {
    return Set::class.java.isAssignableFrom(this)
}

fun Class<*>.isShort(): Boolean {
    return Short::class.java.isAssignableFrom(this) || Short::class.javaObjectType.isAssignableFrom(this) ||
            Short::class.javaPrimitiveType?.isAssignableFrom(this) == true
}

/**
 * String is final, so only String itself passes.
 */
fun Class<*>.isString(): Boolean {
    return String::class.java.isAssignableFrom(this)
}

fun Class<*>.isTreeMap(): Boolean {
    return TreeMap::class.java.isAssignableFrom(this)
}
