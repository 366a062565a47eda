/*
 * Every call fetches utilcodex's default SPUtils instance and reads or writes one key; reads
 * return the given default when the key is absent.
 */
package com.obraren.tool.utils

import com.blankj.utilcode.util.SPUtils

/**
 * The app's settings, kept in its shared preferences.
 */
object PreferenceUtils {
    fun getBoolean(key: String, defValue: Boolean): Boolean = SPUtils.getInstance().getBoolean(key, defValue)

    fun putBoolean(key: String, value: Boolean) = SPUtils.getInstance().put(key, value)

    fun getInt(key: String, defValue: Int): Int = SPUtils.getInstance().getInt(key, defValue)

    fun putInt(key: String, value: Int) = SPUtils.getInstance().put(key, value)
}
