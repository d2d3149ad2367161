package app.fragment.delegate

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.cytevel.autotransfer.MyApplication
import kotlin.reflect.KProperty

/**
 * Property delegates over the app's default SharedPreferences, one key each. The preferences are
 * looked up on every access, so nothing is cached here. They are those of the running application:
 * the context given is captured once (in AppPreferences' statics), which is the same object on a
 * device but a finished one when a test runner starts a new application per test.
 */
private fun Context.preferences(): SharedPreferences =
    PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext() ?: this)

class BooleanPreference(private val context: Context, private val key: String, private val defaultValue: Boolean) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): Boolean =
        context.preferences().getBoolean(key, defaultValue)

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
        context.preferences().edit().putBoolean(key, value).apply()
    }
}

class IntPreference(private val context: Context, private val key: String, private val defaultValue: Int) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): Int =
        context.preferences().getInt(key, defaultValue)

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Int) {
        context.preferences().edit().putInt(key, value).apply()
    }
}

class StringPreference(private val context: Context, private val key: String, private val defaultValue: String) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): String =
        context.preferences().getString(key, defaultValue) ?: defaultValue

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
        context.preferences().edit().putString(key, value).apply()
    }
}

/** Writing null removes the key, so the default is read again. */
class NullableStringPreference(private val context: Context, private val key: String, private val defaultValue: String?) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): String? =
        context.preferences().getString(key, defaultValue)

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
        if (value == null) {
            context.preferences().edit().remove(key).apply()
        } else {
            context.preferences().edit().putString(key, value).apply()
        }
    }
}
