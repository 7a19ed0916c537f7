/*
 * Holds the shown group and its server LiveData, and tests or sorts that group in storage.
 */
package com.belvetec.ang.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.ServerConfig
import com.belvetec.ang.util.NetUtils

class MainViewModel : ViewModel() {
    var subscriptionId = ""
    val serverList = MutableLiveData<List<ServerConfig>>()

    fun reloadServerList() {
        // Setting value requires the main thread, so callers on IO switch to Main first.
        serverList.value = AngConfigManager.getServers(subscriptionId)
    }

    fun subscriptionIdChanged(id: String) {
        subscriptionId = id
        reloadServerList()
    }

    fun testAllServers() {
        val servers = AngConfigManager.getServers(subscriptionId)
        // Tests run one at a time, each up to the 3 s connect limit; a missing add or port throws.
        servers.forEach { it.delay = NetUtils.tcping(it.vmess["add"].asString, it.vmess["port"].asInt) }
        AngConfigManager.saveServers(subscriptionId, servers)
    }

    /** Reachable servers first, fastest first; failed and untested ones after them. */
    fun sortByTestResults() {
        val servers = AngConfigManager.getServers(subscriptionId)
        // Failed and untested servers map to Long.MAX_VALUE and, as sortedBy is stable, keep their
        // order: delays null, -1, 30, 10 give 10, 30, null, -1.
        AngConfigManager.saveServers(subscriptionId, servers.sortedBy { it.delay?.takeIf { d -> d >= 0 } ?: Long.MAX_VALUE })
    }
}
