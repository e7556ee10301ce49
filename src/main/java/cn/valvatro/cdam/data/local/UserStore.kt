/*
 * Persists User objects as Gson JSON strings in the "sp_users" preferences file, one key per user,
 * and reads, lists and removes them by key.
 */
package cn.valvatro.cdam.data.local

import cn.valvatro.cdam.util.SPUtils
import com.google.gson.Gson
import com.orhanobut.logger.Logger

object UserStore {

    private const val prefsName = "sp_users"

    private fun getPrefs() : SPUtils = SPUtils.getInstance(prefsName)

    fun getAll() : Map<String, User> {
        val result = HashMap<String, User>()
        val userMap = getPrefs().getAll()
        // Entries whose value is not a String are dropped, so {a: json, b: 5} keeps only a;
        // malformed JSON here throws, unlike in getUser.
        val userJsonMap = userMap.mapValues { it.value as? String }
                .filterValues { it != null }
                .mapValues { it.value!! }
        userJsonMap.forEach { entry ->
            val key = entry.key
            val value = entry.value
            val user = Gson().fromJson(value, User::class.java)
            result[key] = user
        }
        return result
    }

    fun saveUser(key: String, user: User) {
        val json = Gson().toJson(user)
        Logger.d("update user->$json")
        getPrefs().put(key, json)
    }

    fun getUser(key: String): User? {
        var result: User? = null
        val json = getPrefs().getString(key)
        // Any parse error leaves result null instead of throwing.
        try {
            result = Gson().fromJson(json, User::class.java)
        } catch (e: Exception) {
        }
        return result
    }

    fun removeUser(key: String) {
        getPrefs().remove(key)
    }
}
