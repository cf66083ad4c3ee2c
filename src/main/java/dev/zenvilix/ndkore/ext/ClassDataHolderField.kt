/*
 * Binds one map key to a property, turning stored raw values into typed objects on read and
 * writing typed objects straight into the same map. Reads cache the converted value there, and
 * assigning null deletes the key.
 */
package dev.zenvilix.ndkore.ext

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

open class ClassDataHolderField<K, V, T : Any>(
    val map: MutableMap<K, V>,
    val path: K,
    val default: V?,
    val deserializedType: Class<T>,
    val deserializer: (V) -> T,
) : ReadWriteProperty<V?, T?> {

    override operator fun getValue(
        thisRef: V?,
        property: KProperty<*>,
    ): T? {
        val v = map[path]
        // A value already of the target type skips the deserializer.
        if (v != null && deserializedType.isInstance(v)) {
            @Suppress("UNCHECKED_CAST")
            return v as T
        }

        // Store the deserialized value back so later reads can return it directly
        val deserialized = (v ?: default)?.let(deserializer)
        // A missing key with a non-null default stores the converted default, so later reads find
        // it.
        if (v != deserialized) {
            if (deserialized == null) map.remove(path) else map[path] = deserialized as V
        }
        return deserialized
    }

    /**
     * Same write as setValue, callable without property syntax.
     */
    inline fun set(value: T?) {
        if (value == null) {
            map.remove(path)
        } else {
            map[path] = value as V
        }
    }

    override operator fun setValue(
        thisRef: V?,
        property: KProperty<*>,
        value: T?,
    ) {
        if (value == null) {
            map.remove(path)
        } else {
            map[path] = value as V
        }
    }
}
