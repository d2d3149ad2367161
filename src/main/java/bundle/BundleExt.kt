package bundle

import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

/** Puts a value under the Bundle method that fits its type; other types throw. */
fun Bundle.put(key: String, value: Any) {
    when (value) {
        is Long -> putLong(key, value)
        is Int -> putInt(key, value)
        is Boolean -> putBoolean(key, value)
        is String -> putString(key, value)
        is Double -> putDouble(key, value)
        is Float -> putFloat(key, value)
        is Bundle -> putBundle(key, value)
        is Parcelable -> putParcelable(key, value)
        is Serializable -> putSerializable(key, value)
        else -> throw IllegalArgumentException("Type ${value.javaClass.name} of \"$key\" is not supported")
    }
}
