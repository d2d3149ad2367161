package app.fragment.delegate

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import bundle.put
import kotlinx.coroutines.launch
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

object FragmentArgumentDelegates {

    /**
     * Delegate which simplifies handling [Fragment] arguments.
     *
     * Any time the property is written to the current value is written to the fragments arguments.
     *
     * The fragments arguments are check when a read for the property occurs.
     *
     * Throws an exception if the value of the property is ever accessed before it is written.
     */
    @JvmStatic
    fun <T : Any> argument(): ReadWriteProperty<Fragment, T> = ArgumentDelegate()

    /**
     * Delegate like [argument] but extends support for nullable values through [lastSetHack].
     */
    @JvmStatic
    fun <T : Any> argumentNullable(): ReadWriteProperty<Fragment, T?> = NullableArgumentDelegate()

    private class ArgumentDelegate<T : Any> : ReadWriteProperty<Fragment, T> {

        private var cachedValue: Any? = null

        override fun getValue(thisRef: Fragment, property: KProperty<*>): T {
            val key = property.name
            // The cache wins over the arguments, which are read under the property name, the same
            // key setValue writes.
            val value = cachedValue ?: thisRef.arguments?.get(key)
            // Throws IllegalStateException when the property was neither set nor present in the
            // arguments.
            checkNotNull(value) { "Property ${property.name} could not be read" }
            // A value found only in the arguments fills the cache through setValue in a
            // lifecycleScope coroutine. Until that runs, each read goes to the bundle.
            if (cachedValue == null) {
                // ensure value was set on fragment
                thisRef.lifecycleScope.launch { setValue(thisRef, property, value as T) }
            }
            return value as T
        }

        override fun setValue(thisRef: Fragment, property: KProperty<*>, value: T) {
            cachedValue = value
            // A fragment without arguments gets a new Bundle attached before the put.
            val arguments = thisRef.arguments ?: Bundle().also { thisRef.arguments = it }
            arguments.put(property.name, value)
        }
    }

    private class NullableArgumentDelegate<T : Any> : ReadWriteProperty<Fragment, T?> {

        /**
         * A null cachedValue cannot tell "set to null" from "never set", so this flag records that
         * setValue ran.
         */
        private var lastSetHack = false

        private var cachedValue: Any? = null

        override fun getValue(thisRef: Fragment, property: KProperty<*>): T? {
            // A cached null falls through to the arguments, where setValue removed the key, so it
            // still reads as null.
            var value = if (lastSetHack) cachedValue else null
            value = value ?: thisRef.arguments?.get(property.name)
            if (!lastSetHack) {
                thisRef.lifecycleScope.launch { setValue(thisRef, property, value as T?) }
            }
            return value as T?
        }

        override fun setValue(thisRef: Fragment, property: KProperty<*>, value: T?) {
            lastSetHack = true
            cachedValue = value
            val arguments = thisRef.arguments ?: Bundle().also { thisRef.arguments = it }
            if (value != null) {
                arguments.put(property.name, value)
            } else {
                arguments.remove(property.name)
            }
        }
    }
}
