/*
 * Maps objects to org.json trees and back by reflection. Reading builds an instance through its
 * no-argument constructor, or else through the first declared one with zero or null arguments. It
 * then sets each field whose key is present and not null, so every other field keeps its
 * constructor value. Adapters must be registered before fromJson, because erased generics give no
 * element type. Any exception in either direction is logged and becomes a null result.
 */
package ai.bellalin.core

import ai.bellalin.common.utils.Logger
import ai.bellalin.common.utils.json.IgnoreField
import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Field
import java.lang.reflect.Modifier

/**
 * Converts objects to JSON and back through reflection over the fields of a class and its
 * superclasses. Null values and members marked [IgnoreField] are left out; JSONObject and JSONArray
 * values are kept as they are. List and map fields are read back into the container of the adapter
 * registered for their [FieldKey], with elements of that adapter's value class.
 */
class JsonConverter<T> {

    /**
     * Keyed by field name and declaring class, so an inherited field's adapter is registered
     * against the superclass.
     */
    private val adapters = HashMap<FieldKey, RuleHolder<*>>()

    /**
     * Returns this so calls can be chained; registering a key again replaces the earlier adapter.
     */
    fun registerAdapter(key: FieldKey, ruleHolder: RuleHolder<*>): JsonConverter<T> {
        adapters[key] = ruleHolder
        return this
    }

    /**
     * Returns null instead of throwing when a field cannot be written; for example, org.json
     * rejects NaN or infinite doubles.
     */
    fun toJson(obj: Any, clazz: Class<*>): JSONObject? {
        return try {
            writeObject(obj, clazz)
        } catch (e: Exception) {
            Logger.iLog(TAG, "Exception in converting ${clazz.simpleName} to JSON", e)
            null
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun fromJson(json: JSONObject, clazz: Class<T>): T? {
        return try {
            readObject(json, clazz) as T
        } catch (e: Exception) {
            Logger.iLog(TAG, "Exception in converting JSON to ${clazz.simpleName}", e)
            null
        }
    }

    private fun writeObject(obj: Any, clazz: Class<*>): JSONObject {
        val json = JSONObject()
        for (field in fieldsOf(clazz)) {
            // putOpt skips null values, so null fields are absent from the output rather than
            // written as JSON null.
            json.putOpt(field.name, writeValue(field.get(obj)))
        }
        return json
    }

    private fun writeValue(value: Any?): Any? = when (value) {
        // org.json stores these types as they are; Char and enum values go out through toString.
        null, is JSONObject, is JSONArray, is String, is Number, is Boolean -> value
        is Char, is Enum<*> -> value.toString()
        is Collection<*> -> JSONArray().apply { value.forEach { put(writeValue(it)) } }
        is Array<*> -> JSONArray().apply { value.forEach { put(writeValue(it)) } }
        is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> putOpt(k.toString(), writeValue(v)) } }
        else -> writeObject(value, value.javaClass)
    }

    private fun readObject(json: JSONObject, clazz: Class<*>): Any {
        val instance = newInstance(clazz)
        for (field in fieldsOf(clazz)) {
            if (!json.has(field.name) || json.isNull(field.name)) continue
            // Looked up by the field's declaring class, matching the FieldKey used at
            // registration.
            val adapter = adapters[FieldKey(field.name, field.declaringClass)]
            field.set(instance, readValue(json.get(field.name), field.type, adapter))
        }
        return instance
    }

    @Suppress("UNCHECKED_CAST")
    private fun readValue(value: Any, type: Class<*>, adapter: RuleHolder<*>?): Any? = when {
        // Numbers are converted to the field's width, so 2.9 read into an Int field gives 2.
        type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as Number).toInt()
        type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> (value as Number).toLong()
        type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (value as Number).toDouble()
        type == Float::class.javaPrimitiveType || type == Float::class.javaObjectType -> (value as Number).toFloat()
        type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> value as Boolean
        // Any JSON value read into a String field becomes its toString, so 5 gives "5".
        type == String::class.java -> value.toString()
        // Enum constants are matched by name; a name with no match throws, and fromJson then
        // returns null.
        type.isEnum -> type.enumConstants.first { (it as Enum<*>).name == value }
        // This check comes before the List and Map cases, so a field typed JSONObject, JSONArray
        // or Any keeps the raw org.json value.
        type.isInstance(value) -> value
        List::class.java.isAssignableFrom(type) -> {
            val array = value as JSONArray
            // Without an adapter, elements are read as Any and stay raw org.json values in an
            // ArrayList; nested containers are read with no adapter.
            val valueClass = (adapter as? ListAdapter<*>)?.valueClass ?: Any::class.java
            val list = adapter?.createDefault() as? MutableList<Any?> ?: ArrayList()
            for (i in 0 until array.length()) list.add(readValue(array.get(i), valueClass, null))
            list
        }
        Map::class.java.isAssignableFrom(type) -> {
            val json = value as JSONObject
            val valueClass = (adapter as? MapAdapter<*, *>)?.valueClass ?: Any::class.java
            val map = adapter?.createDefault() as? MutableMap<String, Any?> ?: HashMap()
            // Keys stay strings whatever key type the field declares.
            json.keys().forEach { map[it] = readValue(json.get(it), valueClass, null) }
            map
        }
        else -> readObject(value as JSONObject, type)
    }

    private fun newInstance(clazz: Class<*>): Any {
        // Synthetic constructors are dropped. A no-argument constructor is preferred; otherwise
        // the first declared one is used, although getDeclaredConstructors returns constructors in
        // no set order.
        val constructors = clazz.declaredConstructors.filterNot { it.isSynthetic }
        val constructor = constructors.firstOrNull { it.parameterCount == 0 } ?: constructors.first()
        constructor.isAccessible = true
        // Each parameter gets defaultOf its type, so a Kotlin constructor with a non-null check on
        // an object parameter throws NullPointerException, and fromJson returns null.
        return constructor.newInstance(*constructor.parameterTypes.map { defaultOf(it) }.toTypedArray())
    }

    /**
     * Zero or false for each primitive; null for every reference type.
     */
    private fun defaultOf(type: Class<*>): Any? = when (type) {
        Boolean::class.javaPrimitiveType -> false
        Int::class.javaPrimitiveType -> 0
        Long::class.javaPrimitiveType -> 0L
        Float::class.javaPrimitiveType -> 0f
        Double::class.javaPrimitiveType -> 0.0
        Short::class.javaPrimitiveType -> 0.toShort()
        Byte::class.javaPrimitiveType -> 0.toByte()
        Char::class.javaPrimitiveType -> 0.toChar()
        else -> null
    }

    private fun fieldsOf(clazz: Class<*>): List<Field> {
        val fields = ArrayList<Field>()
        var current: Class<*>? = clazz
        // The walk stops at Object; fields of the class itself come first, then those of each
        // superclass.
        while (current != null && current != Any::class.java) {
            val ignored = ignoredNames(current)
            current.declaredFields
                .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic && it.name !in ignored }
                .forEach { it.isAccessible = true; fields.add(it) }
            current = current.superclass
        }
        return fields
    }

    /**
     * The names of the members of [owner] marked [IgnoreField]. Kotlin keeps the annotation on the
     * field, on the property (a synthetic "$annotations" method named after its getter) or on the
     * constructor parameter, by where it is written.
     */
    private fun ignoredNames(owner: Class<*>): Set<String> {
        val ignore = IgnoreField::class.java
        // For a property foo, the holder method is getFoo$annotations; stripping the suffix leaves
        // getFoo, which the next check matches by capitalizing the field name.
        val annotated = owner.declaredMethods.filter { it.isAnnotationPresent(ignore) }
            .map { it.name.removeSuffix("\$annotations") }.toSet()
        val names = owner.declaredFields.filter {
            it.isAnnotationPresent(ignore) || it.name in annotated ||
                "get" + it.name.replaceFirstChar { c -> c.uppercase() } in annotated
        }.mapTo(HashSet()) { it.name }
        // Constructor parameter names are added to the same set, so they must equal the field
        // names to take effect.
        owner.declaredConstructors.flatMap { it.parameters.toList() }
            .filter { it.isAnnotationPresent(ignore) }
            .mapTo(names) { it.name }
        return names
    }

    companion object {
        private val TAG = JsonConverter::class.java.simpleName
    }
}
