/*
 * Reads and writes typed values in SharedPreferences: Context extensions share one file named by
 * USER, while Activity and Fragment extensions use a file named after the caller's simple class
 * name. Every entry point funnels into put or get, which pick the matching typed call by the
 * runtime type of the value or default.
 */
package ru.rentaza.tinstaller.utils

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.fragment.app.Fragment

object SPUtils {

    private const val USER = "config"
    /**
     * Being an operator, this allows context[key] = value. It uses applicationContext, so every
     * context writes the same file.
     */
    operator fun <T> Context.set(key: String, value: T) = put(
        applicationContext.getSharedPreferences(USER, Context.MODE_PRIVATE),
        key,
        value
    )

    /**
     * Two classes with the same simple name share one file.
     */
    fun <T> Activity.privateSet(key: String, value: T) = put(
        getSharedPreferences(javaClass.simpleName, Context.MODE_PRIVATE),
        key,
        value
    )

    /**
     * context!! throws if the fragment is not attached.
     */
    fun <T> Fragment.privateSet(key: String, value: T) =
        put(
            context!!.getSharedPreferences(javaClass.simpleName, Context.MODE_PRIVATE),
            key,
            value
        )

    fun <T> put(mShareConfig: SharedPreferences, key: String, value: T) {
        val editor = mShareConfig.edit()
        // Other value types write nothing. Strings lose leading and trailing characters up to
        // space, so " a b\n" is stored as "a b".
        when (value) {
            is String -> editor.putString(key, value.trim { it <= ' ' })
            is Long -> editor.putLong(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Float -> editor.putFloat(key, value)
        }
        // apply writes to disk asynchronously.
        editor.apply()
    }

    @Suppress("UNCHECKED_CAST")
    operator fun <T> Context.get(key: String, defValue: T): T? = get(
        applicationContext.getSharedPreferences(USER, Context.MODE_PRIVATE),
        key,
        defValue
    )

    @Suppress("UNCHECKED_CAST")
    fun <T> Activity.privateGet(key: String, defValue: T): T? = get(
        getSharedPreferences(javaClass.simpleName, Context.MODE_PRIVATE),
        key,
        defValue
    )

    @Suppress("UNCHECKED_CAST")
    fun <T> Fragment.privateGet(key: String, defValue: T): T? = get(
        context!!.getSharedPreferences(javaClass.simpleName, Context.MODE_PRIVATE),
        key,
        defValue
    )

    @Suppress("UNCHECKED_CAST")
    fun <T> get(mShareConfig: SharedPreferences, key: String, defValue: T): T? {
        // A null default goes to the else branch and returns null. Reading a key with a default of
        // another type than it was stored as makes SharedPreferences throw ClassCastException.
        return when (defValue) {
            is String -> mShareConfig.getString(key, defValue)
            is Long -> mShareConfig.getLong(key, defValue)
            is Boolean -> mShareConfig.getBoolean(key, defValue)
            is Int -> mShareConfig.getInt(key, defValue)
            is Float -> mShareConfig.getFloat(key, defValue)
            else -> defValue
        } as T?
    }
}
