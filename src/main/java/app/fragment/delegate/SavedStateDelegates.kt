/*
 * Backs ViewModel properties with SavedStateHandle entries keyed by the property name. On a first
 * read, each delegate looks the value up in the handle and falls back to its default. It then
 * launches a coroutine in viewModelScope that calls setValue, which caches the value and writes it
 * back to the handle. Later reads use the cache, and every write updates both the cache and the
 * handle.
 */
package app.fragment.delegate

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

object SavedStateDelegates {

    @JvmStatic
    fun <T : Any> savedStateLiveData(
        savedStateHandle: SavedStateHandle,
        defaultValue: MutableLiveData<T> = MutableLiveData()
    ): ReadWriteProperty<ViewModel, MutableLiveData<T>> =
        SavedStateLiveDataDelegate(savedStateHandle, defaultValue)

    @JvmStatic
    fun <T : Any> savedStateNullable(
        savedStateHandle: SavedStateHandle,
        defaultValue: T? = null
    ): ReadWriteProperty<ViewModel, T?> = SavedStateNullableDelegate(savedStateHandle, defaultValue)

    private class SavedStateLiveDataDelegate<T : Any>(
        private val savedStateHandle: SavedStateHandle,
        private val defaultValue: MutableLiveData<T>
    ): ReadWriteProperty<ViewModel, MutableLiveData<T>> {

        private var cachedValue: MutableLiveData<T>? = null

        override fun getValue(thisRef: ViewModel, property: KProperty<*>): MutableLiveData<T> {
            val value = cachedValue
                ?: savedStateHandle.getLiveData<T>(property.name)
                ?: defaultValue
            if (cachedValue == null) {
                thisRef.viewModelScope.launch { setValue(thisRef, property, value) }
            }
            return value
        }

        override fun setValue(thisRef: ViewModel, property: KProperty<*>, value: MutableLiveData<T>) {
            cachedValue = value
            // The handle stores the LiveData's current contents, not the LiveData object, so later
            // changes to that LiveData are not saved by this line.
            savedStateHandle.set(property.name, value.value)
        }
    }

    private class SavedStateNullableDelegate<T : Any>(
        private val savedStateHandle: SavedStateHandle,
        private val defaultValue: T?
    ) : ReadWriteProperty<ViewModel, T?> {

        /**
         * Set once setValue has run, because a null cachedValue alone cannot tell "never set" from
         * "set to null".
         */
        private var lastSetHack = false

        private var cachedValue: T? = null

        override fun getValue(thisRef: ViewModel, property: KProperty<*>): T? {
            // After setValue(null) with a default of 5, the cache gives null, the handle entry
            // gives null, and the read returns 5.
            val value: T? = (if (lastSetHack) cachedValue else null)
                ?: (savedStateHandle.get<T>(property.name))
                ?: defaultValue
            if (!lastSetHack) {
                thisRef.viewModelScope.launch { setValue(thisRef, property, value) }
            }
            return value
        }

        override fun setValue(thisRef: ViewModel, property: KProperty<*>, value: T?) {
            lastSetHack = true
            cachedValue = value
            savedStateHandle.set(property.name, value)
        }
    }
}
