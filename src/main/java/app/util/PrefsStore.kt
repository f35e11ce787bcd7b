package app.util

import android.content.Context
import android.content.SharedPreferences

/**
 * One named SharedPreferences file. Strings read back as "" when absent; every put is applied at
 * once (the "2" names are the same writes under the names some callers use).
 */
class PrefsStore(context: Context?, name: String) {
    private val prefs: SharedPreferences = context!!.getSharedPreferences(name, Context.MODE_PRIVATE)

    private fun edit(block: SharedPreferences.Editor.() -> Unit) = prefs.edit().apply(block).apply()

    fun getString(key: String): String = prefs.getString(key, "") ?: ""
    fun getInt(key: String, def: Int) = prefs.getInt(key, def)
    fun getLong(key: String, def: Long) = prefs.getLong(key, def)
    fun getBoolean(key: String) = prefs.getBoolean(key, false)
    fun getBooleanOrDefault(key: String, def: Boolean) = prefs.getBoolean(key, def)
    fun getAll(): Map<String, *> = prefs.all

    fun putString(key: String, value: String?) = edit { putString(key, value) }
    fun putString2(key: String, value: String?) = putString(key, value)
    fun putInt2(key: String, value: Int) = edit { putInt(key, value) }
    fun putLong(key: String, value: Long) = edit { putLong(key, value) }
    fun putLong2(key: String, value: Long) = putLong(key, value)
    fun putBoolean(key: String, value: Boolean) = edit { putBoolean(key, value) }
    fun putBoolean2(key: String, value: Boolean) = putBoolean(key, value)
    fun clear() = edit { clear() }
    fun clear2() = clear()
}
