/*
 * Wraps one named SharedPreferences file in typed put, get and remove calls, and keeps one wrapper
 * per name in a cache so that repeated getInstance calls return the same object. Both getInstance
 * and the constructor map a null, empty or whitespace-only name to "sp_default". Each put and
 * remove uses asynchronous apply by default, and passing commit as true writes synchronously
 * instead.
 */
package cn.valvatro.cdam.util

import android.content.Context
import android.content.SharedPreferences
import android.support.v4.util.SimpleArrayMap

/**
 * 功能：操作 SharedPreferences 的工具类。<br/>
 */
class SPUtils(spName: String) {
    companion object {
        /**
         * Keyed by the normalized name; nothing here removes entries, so each cached wrapper lasts
         * for the process.
         */
        private val spCache = SimpleArrayMap<String, SPUtils>()

        fun getInstance(spName: String): SPUtils {
            var spName = spName
            // Normalizing before the lookup makes "" and "  " share the single sp_default entry.
            if (isSpace(spName)) spName = "sp_default"
            var sp = spCache[spName]
            if (sp == null) {
                sp = SPUtils(spName)
                spCache.put(spName, sp)
            }
            return sp
        }

        /**
         * Returns true for null or all-whitespace input: " \t" gives true, while " a" returns
         * false at index 1.
         */
        private fun isSpace(s: String?): Boolean {
            if (s == null) return true
            val len = s.length
            for (i in 0..len - 1) {
                if (!Character.isWhitespace(s[i])) {
                    return false
                }
            }
            return true
        }
    }

    private val sp: SharedPreferences

    init {
        var spName = spName
        if (isSpace(spName)) spName = "sp_default"
        // The file is opened in private mode through the application returned by UtilsSetting.
        sp = UtilsSetting.getApplication().getSharedPreferences(spName, Context.MODE_PRIVATE)
    }

    fun put(key: String, value: String) = put(key, value, false)

    fun put(key: String, value: String, commit: Boolean) {
        // commit blocks until written and returns a success flag, which is discarded here; apply
        // queues the write.
        if (commit) sp.edit().putString(key, value).commit()
        else sp.edit().putString(key, value).apply()
    }

    /**
     * Gives null when the key is absent.
     */
    fun getString(key: String ): String? = getString(key, null)

    fun getString(key: String, defaultValue: String?): String? = sp.getString(key, defaultValue)

    fun put( key: String, value: Int) = put(key, value, false)

    fun put(key: String, value: Int, commit: Boolean) {
        if (commit) sp.edit().putInt(key, value).commit()
        else sp.edit().putInt(key, value).apply()
    }

    fun getInt(key: String, defaultValue: Int): Int = sp.getInt(key, defaultValue)


    fun put( key: String, value: Boolean) = put(key, value, false)

    fun put(key: String, value: Boolean, commit: Boolean) {
        if (commit) sp.edit().putBoolean(key, value).commit()
        else sp.edit().putBoolean(key, value).apply()
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = sp.getBoolean(key, defaultValue)


    fun getAll(): Map<String, *> = sp.all

    fun remove(key: String) =  remove(key, false)


    fun remove(key: String, commit: Boolean) {
        if (commit) sp.edit().remove(key).commit()
        else sp.edit().remove(key).apply()
    }

}
