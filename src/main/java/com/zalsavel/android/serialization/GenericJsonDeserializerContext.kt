/*
 * Turns a stream of JSON parser events into an object of a given root type, using reflection to
 * pick a public constructor whose parameters carry JsonDeserialize annotations. The parser
 * callbacks go to whichever State sits on top of the states stack (Initial, InObject or InArray).
 * While a value is open, its target class, generic arguments and finished children wait on
 * pendingDeserializations, and the keys seen so far sit on parsedKeys. When an array or object
 * closes, its children are built into a value, both stacks are popped, and the parent state adds
 * the result to its own parent, or stores it in deserializedObject at the root. Keys that no
 * constructor parameter claims are marked as skipped, and everything nested under them is ignored.
 */
package com.zalsavel.android.serialization

import com.zalsavel.android.serialization.annotations.JsonDeserialize
import java.lang.reflect.Constructor
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.LinkedList
import java.util.Stack
import java.util.TreeMap
import kotlin.reflect.KClass

/**
 * rootType is pushed as the first pending deserialization in init, with genericTypeArgs as its
 * type arguments, so a root of type Map can be given its key type and value type.
 */
class GenericJsonDeserializerContext(
        rootType: Class<*>,
        vararg genericTypeArgs: Type) : JsonParser.Callbacks {

    /**
     * Stays null until the root value has been completed by the last matching end event or by a
     * root primitive.
     */
    var deserializedObject: Any? = null
        private set
    /**
     * Its top entry is the value being built: children holds finished element values for arrays
     * and Pair(key, value) entries for objects.
     */
    private val pendingDeserializations = Stack<PendingDeserialization>()
    /**
     * Initial stays at the bottom; InObject or InArray is pushed for each open container,
     * including containers that are skipped.
     */
    private val states = Stack<State>().apply { push(Initial) }
    /**
     * A key stays pushed until its value has been handled, so inside a nested container the top
     * entry is the key that opened that container.
     */
    private val parsedKeys = Stack<JsonKey>()
    /**
     * Only types that have a matching constructor are stored, so a type without one is searched
     * again on every call.
     */
    private val constructorCache = mutableMapOf<Class<*>, ConstructorInfo>()

    /**
     * With no pending deserialization left, the value is the finished root.
     */
    private fun addToCurrent(deserializedObject: Any?) =
            if (pendingDeserializations.isNotEmpty()) {
                pendingDeserializations.peek().children += deserializedObject
            } else {
                this.deserializedObject = deserializedObject
            }

    /**
     * Types listed here may start a JSON array; beginArray rejects any other type.
     */
    private fun deserializableFromJsonArray(javaType: Class<*>) =
            javaType.isArray ||
            javaType.isSet() ||
            javaType.isList() ||
            javaType.isCollection() ||
            javaType.isIterable()

    /**
     * Types listed here are treated as scalars, so beginObject rejects them.
     */
    private fun deserializableFromJsonPrimitive(javaType: Class<*>) =
            javaType.isBigDecimal() ||
            javaType.isBoolean() ||
            javaType.isInt() ||
            javaType.isShort() ||
            javaType.isFloat() ||
            javaType.isDouble() ||
            javaType.isEnum ||
            javaType.isString() ||
            javaType.kotlin == KClass::class ||
            javaType == Class::class.java

    /**
     * The first matching check picks the container class, and the elements keep the order in which
     * they were parsed.
     */
    @Suppress("UNCHECKED_CAST")
    private fun deserializeJsonArray(javaType: Class<*>, components: List<Any?>) =
            if (javaType.isArray) {
                // Array of the declared component type, so it can be passed to typed constructor parameters
                java.lang.reflect.Array.newInstance(javaType.componentType, components.size).also { array ->
                    components.forEachIndexed { index, component -> java.lang.reflect.Array.set(array, index, component) }
                }
            } else if (javaType.isSet()) {
                // Set builders drop duplicate elements, so [1,1,2] gives a set of two elements.
                val elements = components.toTypedArray()
                when {
                    javaType.isLinkedHashSet() -> linkedSetOf(*elements)
                    javaType.isHashSet() -> hashSetOf(*elements)
                    javaType.isMutableSet() -> mutableSetOf(*elements)
                    else -> setOf(*elements)
                }
            } else if (javaType.isList()) {
                val elements = components.toTypedArray()
                when {
                    javaType.isLinkedList() -> LinkedList(components)
                    javaType.isArrayList() -> arrayListOf(*elements)
                    javaType.isMutableList() -> mutableListOf(*elements)
                    else -> listOf(*elements)
                }
            } else if (javaType.isCollection() || javaType.isIterable()) {
                // Other Collection or Iterable targets get a read-only List copy.
                components.toTypedArray().toList()
            } else {
                throw JsonDeserializationException("$javaType is not deserializable from json array")
            }

    /**
     * Maps are built from the key/value pairs. Any other type is built by calling its annotated
     * constructor with arguments matched by property name.
     */
    private fun deserializeJsonObject(javaType: Class<*>,
                                      children: List<Pair<String, Any?>>,
                                      vararg genericTypeArgs: Type): Any? {
        return if (javaType.isMap()) {
            // The first generic argument is the key type; JSON keys are strings, so each one is
            // converted to that type.
            val genericTypeArg = if (genericTypeArgs.isEmpty()) Any::class.java else genericTypeArgs[0]
            val keyType = getRawTypeAndGenericTypeArgsFromType(genericTypeArg).first
            val elements = children.map { Pair(deserializeFromJsonStringValue(keyType, it.first), it.second) }.toTypedArray()
            when {
                // The pairs are first collected into a mutable map, so for duplicate keys the last
                // value wins, and they are then copied into a TreeMap ordered by key.
                javaType.isTreeMap() -> TreeMap(elements.toMap(mutableMapOf()))
                javaType.isHashMap() -> hashMapOf(*elements)
                javaType.isMutableMap() -> mutableMapOf(*elements)
                else -> mapOf(*elements)
            }
        } else {
            val constructorInfo = getConstructorInfoForType(javaType)
            val constructorParameterAnnotations = constructorInfo?.parameterAnnotations
            val parameters = if (constructorInfo != null && constructorParameterAnnotations != null) {
                // One argument per JsonDeserialize annotation, in parameter order. A missing
                // property becomes null, and for a repeated property the first pair wins.
                constructorParameterAnnotations.filterIsInstance<JsonDeserialize>().map { property ->
                    children.firstOrNull { it.first == property.value }?.second
                }.toMutableList()
            } else {
                null
            }
            val constructor = constructorInfo?.constructor
            // If any constructor parameter has no annotation, the counts differ and the call is
            // rejected before invoke.
            if (constructor != null && parameters != null && parameters.size == constructor.parameterTypes.size) {
                try {
                    constructor.newInstance(*parameters.toTypedArray())
                } catch (e: Exception) {
                    throw JsonDeserializationException("Failed to create instance of $javaType from", e)
                }
            } else {
                throw JsonDeserializationException("No suitable constructor was found for deserialization of class $javaType, make sure all constructor parameters are annotated with @${JsonDeserialize::class.java.simpleName} and that @${JsonDeserialize::class.java.simpleName}#value() matches its corresponding json property.")
            }
        }
    }

    /**
     * Reverses the pushes made when the container began: pending is popped only if the enclosing
     * key was deserialized, because only then was a type pushed.
     */
    private fun finalizeCurrent(deserializedObject: Any?) {
        if (currentKey.shouldDeserialize) {
            pendingDeserializations.pop()
        }
        states.pop()
        // Once its own state is popped, the parent state receives the result, which it adds to its
        // children or, at the root, stores as the result.
        currentState.objectDeserialized(this, deserializedObject)
    }

    /**
     * Picks the first public constructor with at least one JsonDeserialize parameter annotation
     * and caches its types and its flattened annotations.
     */
    private fun getConstructorInfoForType(type: Class<*>): ConstructorInfo? {
        if (!constructorCache.containsKey(type)) {
            val constructorRef: Constructor<*>? = type.constructors.firstOrNull { constructor ->
                constructor.parameterAnnotations.flatMap { it.toList() }.any { it is JsonDeserialize }
            }
            if (constructorRef != null) {
                val parameterTypes: Array<Class<*>> = constructorRef.parameterTypes
                val parameterGenericTypes: Array<out Type> = constructorRef.genericParameterTypes
                val constructorParameterAnnotations: List<Annotation> = constructorRef.parameterAnnotations.flatMap { it.toList() }
                constructorCache[type] = ConstructorInfo(
                        constructor = constructorRef,
                        parameterTypes = parameterTypes,
                        genericParameterTypes = parameterGenericTypes,
                        parameterAnnotations = constructorParameterAnnotations)
            }
        }
        return constructorCache[type]
    }

    /**
     * Without any key (at the root, or between root-level keys), everything is deserialized.
     */
    private val currentKey: JsonKey
        get() = parsedKeys.lastOrNull() ?: JsonKey("", true)

    private val currentState: State
        get() = states.peek()

    /**
     * Throws EmptyStackException once no pending deserialization is left.
     */
    private val currentType: Class<*>
        get() = pendingDeserializations.peek().clazz

    /**
     * A wildcard resolves to its first upper bound. A ParameterizedType such as List<String> gives
     * (List, [String]), and any other Type is cast to Class with no arguments.
     */
    private fun getRawTypeAndGenericTypeArgsFromType(type: Type): Pair<Class<*>, Array<Type>> =
            (when (type) {
                is WildcardType -> type.upperBounds[0]
                is ParameterizedType -> type
                else -> type
            }).let {
                Pair(
                        (if (it is ParameterizedType) {
                            it.rawType
                        } else {
                            it
                        }) as Class<*>,
                        if (it is ParameterizedType) it.actualTypeArguments else emptyArray()
                )
            }

    /**
     * The new entry becomes currentType, which is why the begin handlers push before calling the
     * default State checks.
     */
    private fun pushNext(type: Class<*>, vararg genericTypeArgs: Type) =
            pendingDeserializations.push(
                    PendingDeserialization(
                            clazz = type,
                            genericTypeArgs = genericTypeArgs,
                            children = mutableListOf()
                    )
            )

    /**
     * Map entries are always kept. For other types a key is kept only if some constructor
     * annotation has that value, so with no matching constructor every key is skipped.
     */
    private fun shouldDeserializeKey(key: String, javaType: Class<*>) =
            if (javaType.isMap()) {
                true
            } else {
                getConstructorInfoForType(javaType)?.parameterAnnotations?.any {
                    it is JsonDeserialize && it.value == key
                } ?: false
            }

    /**
     * Each parser event goes to the state on top of the stack.
     */
    override fun beginArray() = currentState.beginArray(this)
    override fun beginObject() = currentState.beginObject(this)
    override fun endArray() = currentState.endArray(this)
    override fun endObject() = currentState.endObject(this)
    override fun keyParsed(key: String) = currentState.keyParsed(this, key)
    override fun valueParsed(value: JsonElement) = currentState.valueParsed(this, value)

    /**
     * The default begin handlers check the current type and push the next state; the end, key and
     * value handlers do nothing unless a state overrides them.
     */
    interface State {

        fun beginArray(context: GenericJsonDeserializerContext) {
            // Inside a skipped value, arrays are accepted regardless of type, only so that they
            // can be walked and dropped.
            if (!context.currentKey.shouldDeserialize || context.deserializableFromJsonArray(context.currentType)) {
                context.states.push(InArray)
            } else {
                throw JsonDeserializationException("Unexpected beginArray for type ${context.currentType}")
            }
        }

        fun beginObject(context: GenericJsonDeserializerContext) {
            // && binds tighter than ||: an object is allowed when skipped, or when the target is
            // neither a scalar nor an array-like type.
            if (!context.currentKey.shouldDeserialize || !context.deserializableFromJsonPrimitive(context.currentType) && !context.deserializableFromJsonArray(context.currentType)) {
                context.states.push(InObject)
            } else {
                throw JsonDeserializationException("Unexpected beginObject for type ${context.currentType}")
            }
        }

        fun endArray(context: GenericJsonDeserializerContext) = Unit

        fun endObject(context: GenericJsonDeserializerContext) = Unit

        fun keyParsed(context: GenericJsonDeserializerContext, key: String) = Unit

        fun objectDeserialized(context: GenericJsonDeserializerContext, deserializedObject: Any?) = context.addToCurrent(deserializedObject)

        fun valueParsed(context: GenericJsonDeserializerContext, value: JsonElement) = Unit
    }

    /**
     * Only the root level uses this state, before the first container opens and after the root has
     * been completed.
     */
    object Initial : State {

        override fun beginArray(context: GenericJsonDeserializerContext) = super.beginArray(context)
        override fun beginObject(context: GenericJsonDeserializerContext) = super.beginObject(context)
        override fun endArray(context: GenericJsonDeserializerContext) = super.endArray(context)
        override fun endObject(context: GenericJsonDeserializerContext) = super.endObject(context)
        override fun keyParsed(context: GenericJsonDeserializerContext, key: String) = super.keyParsed(context, key)
        override fun objectDeserialized(context: GenericJsonDeserializerContext, deserializedObject: Any?) = super.objectDeserialized(context, deserializedObject)

        /**
         * A bare root primitive completes at once: its pending entry is popped, so addToCurrent
         * sees an empty stack and sets deserializedObject.
         */
        override fun valueParsed(context: GenericJsonDeserializerContext, value: JsonElement) {
            val deserialized = deserializeFromJsonElement(context.currentType, value)
            context.pendingDeserializations.pop()
            context.addToCurrent(deserialized)
        }
    }

    /**
     * Array elements have no keys, so currentKey here is the key that opened the array, and it
     * decides whether elements are kept.
     */
    object InArray : State {

        /**
         * Typed arrays use their component type. Collections use their first generic argument, or
         * Any when there is none.
         */
        private fun getComponentTypeOfCurrent(context: GenericJsonDeserializerContext): Type =
                if (context.currentType.isArray) {
                    context.currentType.componentType!!
                } else {
                    context.pendingDeserializations.peek().genericTypeArgs.firstOrNull() ?: Any::class.java
                }

        /**
         * A nested container gets the element type pushed before the default check runs against
         * it.
         */
        override fun beginArray(context: GenericJsonDeserializerContext) {
            if (context.currentKey.shouldDeserialize) {
                val genericTypeArguments = context.getRawTypeAndGenericTypeArgsFromType(getComponentTypeOfCurrent(context))
                context.pushNext(genericTypeArguments.first, *genericTypeArguments.second)
            }
            super.beginArray(context)
        }

        override fun beginObject(context: GenericJsonDeserializerContext) {
            if (context.currentKey.shouldDeserialize) {
                val genericTypeArguments = context.getRawTypeAndGenericTypeArgsFromType(getComponentTypeOfCurrent(context))
                context.pushNext(genericTypeArguments.first, *genericTypeArguments.second)
            }
            super.beginObject(context)
        }

        /**
         * An array that is kept is built from its children; a skipped array yields null, which the
         * parent drops.
         */
        override fun endArray(context: GenericJsonDeserializerContext) {
            if (context.currentKey.shouldDeserialize) {
                val pendingDeserialization = context.pendingDeserializations.peek()
                context.finalizeCurrent(context.deserializeJsonArray(pendingDeserialization.clazz, pendingDeserialization.children))
            } else {
                context.finalizeCurrent(null)
            }
        }

        override fun endObject(context: GenericJsonDeserializerContext) = super.endObject(context)
        override fun keyParsed(context: GenericJsonDeserializerContext, key: String) = super.keyParsed(context, key)
        override fun objectDeserialized(context: GenericJsonDeserializerContext, deserializedObject: Any?) = super.objectDeserialized(context, deserializedObject)

        /**
         * No key is popped here because array elements push none.
         */
        override fun valueParsed(context: GenericJsonDeserializerContext, value: JsonElement) {
            if (context.currentKey.shouldDeserialize) {
                val rawClass = context.getRawTypeAndGenericTypeArgsFromType(getComponentTypeOfCurrent(context)).first
                context.addToCurrent(deserializeFromJsonElement(rawClass, value))
            }
        }
    }

    /**
     * Handles key/value pairs. The currentKey value before each keyParsed is the key that opened
     * this object.
     */
    object InObject : State {

        /**
         * For maps the value type is the second generic argument. For other types it is the
         * constructor parameter at the index of the matching annotation, which keyParsed has
         * already found when the key is marked for deserialization.
         */
        private fun getTypeOfKey(context: GenericJsonDeserializerContext, key: String): Pair<Class<*>, Array<Type>> {
            if (context.currentType.isMap()) {
                return context.getRawTypeAndGenericTypeArgsFromType(context.pendingDeserializations.peek().genericTypeArgs.getOrNull(1) ?: Any::class.java)
            } else {
                val constructorInfo: ConstructorInfo? = context.getConstructorInfoForType(context.currentType)
                val constructorParameterAnnotations = constructorInfo?.parameterAnnotations
                if (constructorInfo != null && constructorParameterAnnotations != null) {
                    val propertyIndex = constructorParameterAnnotations.filterIsInstance<JsonDeserialize>().indexOfFirst { it.value == key }
                    val genericType = constructorInfo.genericParameterTypes[propertyIndex]
                    return Pair(constructorInfo.parameterTypes[propertyIndex], genericType.getGenericTypeArguments())
                } else {
                    throw JsonDeserializationException("Type ${context.currentType} has no @JsonDeserialize with value $key")
                }
            }
        }

        /**
         * Pushes the target type of the property whose value is about to open.
         */
        private fun pushNextType(context: GenericJsonDeserializerContext, key: String) =
                getTypeOfKey(context, key).let { context.pushNext(it.first, *it.second) }

        /**
         * The same push-then-check order as in InArray, with the key's own type instead of an
         * element type.
         */
        override fun beginArray(context: GenericJsonDeserializerContext) {
            if (context.currentKey.shouldDeserialize) {
                pushNextType(context, context.currentKey.key)
            }
            super.beginArray(context)
        }

        override fun beginObject(context: GenericJsonDeserializerContext) {
            if (context.currentKey.shouldDeserialize) {
                pushNextType(context, context.currentKey.key)
            }
            super.beginObject(context)
        }

        override fun endArray(context: GenericJsonDeserializerContext) = super.endArray(context)

        /**
         * A deserialized object's children are filtered down to Pair entries before being built
         * into a map or a constructor call.
         */
        override fun endObject(context: GenericJsonDeserializerContext) {
            if (context.currentKey.shouldDeserialize) {
                val pendingDeserialization = context.pendingDeserializations.peek()
                context.finalizeCurrent(context.deserializeJsonObject(pendingDeserialization.clazz, pendingDeserialization.children.filterIsInstance<Pair<String, Any?>>(), *pendingDeserialization.genericTypeArgs))
            } else {
                context.finalizeCurrent(null)
            }
        }

        /**
         * Example: for {"a":1,"c":{"d":2}} where only "a" is annotated, "a" is kept, "c" is
         * skipped, and "d" inherits the skip from "c" because "c" is still on top of the stack.
         */
        override fun keyParsed(context: GenericJsonDeserializerContext, key: String) {
            // A skip on the enclosing key covers every key beneath it, so the constructor lookup
            // is not even attempted.
            val shouldDeserializeProperty: Boolean = if (context.parsedKeys.isNotEmpty() && !context.parsedKeys.peek().shouldDeserialize) {
                false
            } else {
                context.shouldDeserializeKey(key, context.currentType)
            }
            context.parsedKeys.push(JsonKey(
                    key = key,
                    shouldDeserialize = shouldDeserializeProperty))
        }

        /**
         * Pops the key that opened the finished container. Skipped containers arrive with null and
         * are not added.
         */
        override fun objectDeserialized(context: GenericJsonDeserializerContext, deserializedObject: Any?) {
            val key = context.parsedKeys.pop()
            if (key.shouldDeserialize) {
                context.addToCurrent(Pair(key.key, deserializedObject))
            }
        }

        /**
         * Scalar values pop their key at once and are converted to the key's raw target type
         * before being stored as a pair.
         */
        override fun valueParsed(context: GenericJsonDeserializerContext, value: JsonElement) {
            val key = context.parsedKeys.pop()
            if (key.shouldDeserialize) {
                context.addToCurrent(Pair(key.key, deserializeFromJsonElement(getTypeOfKey(context, key.key).first, value)))
            }
        }
    }

    /**
     * Runs after the property initializers, so Initial is already on the states stack when the
     * root type is pushed.
     */
    init {
        pushNext(rootType, *genericTypeArgs)
    }
}
