package app.storage

import android.content.SharedPreferences
import com.russhwolf.settings.Settings
import com.tencent.mmkv.MMKV

/**
 * [Settings] over a [SharedPreferences] file or an [MMKV] store (MMKV implements
 * SharedPreferences). Doubles are kept as their raw long bits, since SharedPreferences has no
 * double type. Writes go through [SharedPreferences.Editor.apply], or commit when [commit] is set,
 * so that each write is on disk before the call returns.
 */
internal class PreferenceSettings(
    private val prefs: SharedPreferences,
    private val commit: Boolean = false,
) : Settings {

    // MMKV does not support getAll, so its keys come from allKeys.
    override val keys: Set<String>
        get() = (prefs as? MMKV)?.allKeys()?.toSet() ?: prefs.all.keys

    override val size: Int
        get() = keys.size

    override fun clear() = write { clear() }

    override fun remove(key: String) = write { remove(key) }

    override fun hasKey(key: String): Boolean = prefs.contains(key)

    override fun putInt(key: String, value: Int) = write { putInt(key, value) }

    override fun getInt(key: String, defaultValue: Int): Int = prefs.getInt(key, defaultValue)

    override fun getIntOrNull(key: String): Int? = if (prefs.contains(key)) prefs.getInt(key, 0) else null

    override fun putLong(key: String, value: Long) = write { putLong(key, value) }

    override fun getLong(key: String, defaultValue: Long): Long = prefs.getLong(key, defaultValue)

    override fun getLongOrNull(key: String): Long? = if (prefs.contains(key)) prefs.getLong(key, 0L) else null

    override fun putString(key: String, value: String) = write { putString(key, value) }

    override fun getString(key: String, defaultValue: String): String =
        prefs.getString(key, defaultValue) ?: defaultValue

    override fun getStringOrNull(key: String): String? = if (prefs.contains(key)) prefs.getString(key, null) else null

    override fun putFloat(key: String, value: Float) = write { putFloat(key, value) }

    override fun getFloat(key: String, defaultValue: Float): Float = prefs.getFloat(key, defaultValue)

    override fun getFloatOrNull(key: String): Float? = if (prefs.contains(key)) prefs.getFloat(key, 0f) else null

    override fun putDouble(key: String, value: Double) = write { putLong(key, value.toRawBits()) }

    override fun getDouble(key: String, defaultValue: Double): Double =
        Double.fromBits(prefs.getLong(key, defaultValue.toRawBits()))

    override fun getDoubleOrNull(key: String): Double? =
        if (prefs.contains(key)) Double.fromBits(prefs.getLong(key, 0L)) else null

    override fun putBoolean(key: String, value: Boolean) = write { putBoolean(key, value) }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    override fun getBooleanOrNull(key: String): Boolean? =
        if (prefs.contains(key)) prefs.getBoolean(key, false) else null

    private inline fun write(block: SharedPreferences.Editor.() -> Unit) {
        val editor = prefs.edit()
        editor.block()
        if (commit) editor.commit() else editor.apply()
    }
}
