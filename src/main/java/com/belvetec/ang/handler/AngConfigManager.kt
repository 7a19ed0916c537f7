/*
 * Keeps all server groups as one JSON map in private preferences, read anew on every call. Imports
 * turn text lines into vmess servers and new subscription groups; a subscription update fetches
 * text and imports it over its group. saveServers and importBatchConfig load, change and save the
 * whole map under the object's lock.
 */
package com.belvetec.ang.handler

import android.content.Context
import com.belvetec.ang.AngApplication
import com.belvetec.ang.util.NetUtils
import com.belvetec.ang.util.Utils
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken

/** A stored server: its vmess JSON and its last test delay in ms (-1 failed, null untested). */
class ServerConfig(val vmess: JsonObject, var delay: Long? = null)

/** Each group's servers by group id: "" default, a subscription's URL, or the login group. */
object AngConfigManager {
    private val prefs get() = AngApplication.application.getSharedPreferences("ang_config", Context.MODE_PRIVATE)

    private fun loadGroups(): LinkedHashMap<String, MutableList<ServerConfig>> =
        Gson().fromJson(prefs.getString("groups", null), object : TypeToken<LinkedHashMap<String, MutableList<ServerConfig>>>() {}.type)
            ?: LinkedHashMap()

    private fun saveGroups(groups: Map<String, List<ServerConfig>>) = prefs.edit().putString("groups", Gson().toJson(groups)).apply()

    /**
     * The default group always comes first, saved or not; its key is filtered from the rest so it
     * appears once.
     */
    fun groupIds() = listOf("") + loadGroups().keys.filter { it.isNotEmpty() }

    fun getServers(subscriptionId: String): List<ServerConfig> = loadGroups()[subscriptionId].orEmpty()

    @Synchronized
    fun saveServers(subscriptionId: String, servers: List<ServerConfig>) =
        saveGroups(loadGroups().apply { put(subscriptionId, servers.toMutableList()) })

    /** Returns (servers imported, subscriptions added). */
    @Synchronized
    fun importBatchConfig(text: String, subscriptionId: String, append: Boolean): Pair<Int, Int> {
        val groups = loadGroups()
        val servers = ArrayList<ServerConfig>()
        var countSub = 0
        for (line in text.lines().map { it.trim() }) {
            if (line.startsWith("vmess://")) {
                runCatching { servers.add(ServerConfig(JsonParser.parseString(Utils.decode(line.substring(8))).asJsonObject)) }
            } else if ((line.startsWith("http://") || line.startsWith("https://")) && !groups.containsKey(line)) {
                groups[line] = ArrayList()
                countSub++
            }
        }
        // With no server links the target group is untouched; a vmess link, a junk line and a new
        // https URL give (1, 1).
        if (servers.isNotEmpty()) {
            groups[subscriptionId] = if (append) (groups[subscriptionId].orEmpty() + servers).toMutableList() else servers
        }
        saveGroups(groups)
        return Pair(servers.size, countSub)
    }

    fun updateConfigViaSub(subscriptionId: String): Int {
        // Non-URL ids return 0 without a request, as do a failed download and a body that is
        // neither links nor Base64.
        if (!subscriptionId.startsWith("http://") && !subscriptionId.startsWith("https://")) return 0
        val body = runCatching { NetUtils.getUrlContent(subscriptionId) }.getOrElse { return 0 }
        val text = if (body.contains("://")) body else runCatching { Utils.decode(body) }.getOrElse { return 0 }
        // append is false, so the feed replaces the group, unless it holds no valid server, which
        // keeps the old list.
        return importBatchConfig(text, subscriptionId, false).first
    }

    /** Moves the share links that an older release kept under "server_list" into the default group. */
    fun migrateLegacyConfig(context: Context): Boolean {
        val legacy = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
        val text = legacy.getString("server_list", null) ?: return false
        val count = importBatchConfig(text, "", true).first
        // The key goes even when nothing imported, so each stored list is migrated once.
        legacy.edit().remove("server_list").apply()
        return count > 0
    }
}
