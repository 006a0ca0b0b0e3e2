/*
 * Reads and writes app settings in one private SharedPreferences file, which is fetched again from
 * the given context on every call. Each setter edits and applies one key. apply() writes to disk
 * in the background, while reads in the same process see the new value at once.
 */
package com.briravel

import android.content.Context
import android.content.SharedPreferences

/**
 * App settings kept in one SharedPreferences file; a null string removes its key.
 */
object SharedProperties {
    private const val PREFERENCES_NAME = "com.briravel.preferences"

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Returns null both for a key that was never stored and for one that setString set to null.
     */
    fun getString(context: Context, key: String): String? = preferences(context).getString(key, null)

    fun setString(context: Context, key: String, value: String?) {
        preferences(context).edit().putString(key, value).apply()
    }

    fun getBoolean(context: Context, key: String, default: Boolean = false): Boolean =
        preferences(context).getBoolean(key, default)

    fun setBoolean(context: Context, key: String, value: Boolean) {
        preferences(context).edit().putBoolean(key, value).apply()
    }

    /**
     * Int has no fixed default, so each caller names its own.
     */
    fun getInt(context: Context, key: String, default: Int): Int = preferences(context).getInt(key, default)

    fun setInt(context: Context, key: String, value: Int) {
        preferences(context).edit().putInt(key, value).apply()
    }

    /**
     * A missing value reads as -1, so callers can tell "never stored" from any timestamp.
     */
    fun getLong(context: Context, key: String): Long = preferences(context).getLong(key, -1L)

    fun setLong(context: Context, key: String, value: Long) {
        preferences(context).edit().putLong(key, value).apply()
    }
}
