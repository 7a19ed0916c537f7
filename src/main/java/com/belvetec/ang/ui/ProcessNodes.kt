/*
 * Turns a login response holding a uuid and pipe-delimited node strings into vmess links, imports
 * them into the login-imported group, and reports the result on the main thread. processNodesTask
 * hands the imported count to processNodesCompleted, or calls processNodesFailed on any exception;
 * both hide the waiting spinner.
 */
package com.belvetec.ang.ui

import android.util.Log
import com.google.gson.JsonObject
import com.belvetec.ang.R
import com.belvetec.ang.extension.toast
import com.belvetec.ang.extension.toastError
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.processNodesTask(json: JsonObject) {
    try {
        val uuid = json.get("uuid").asString
        val nodesArray = json.get("nodes").asJsonArray
        val lines = ArrayList<String>()
        val loginSubscriptionId = "__LOGIN_IMPORTED__"

        for (node in nodesArray) {
            val parts = node.asString.split("|")
            // Nodes with fewer than ten fields are skipped silently, so a response with only short
            // entries gives count 0 and the failure toast.
            if (parts.size >= 10) {
                val vmessJson = JsonObject()
                vmessJson.addProperty("add", parts[1])
                // A trailing carriage return is stripped, so "0\r" becomes "0".
                vmessJson.addProperty("aid", parts[9].replace("\r", ""))
                vmessJson.addProperty("host", parts[5])
                // Every node gets the response's single uuid.
                vmessJson.addProperty("id", uuid)
                vmessJson.addProperty("net", parts[7])
                vmessJson.addProperty("path", parts[6])
                vmessJson.addProperty("port", parts[2])
                vmessJson.addProperty("ps", parts[0])
                vmessJson.addProperty("tls", parts[4])
                vmessJson.addProperty("v", 2)
                vmessJson.addProperty("type", parts[3])

                val configLine = "vmess://${Utils.encode(vmessJson.toString())}"
                Log.d("com.belvetec.loli.fdroid", "Generated vmess config")
                lines.add(configLine)
            }
        }

        var count = 0
        if (lines.isNotEmpty()) {
            // With no usable lines the import is skipped and count stays 0.
            count = AngConfigManager.importBatchConfig(lines.joinToString("\n"), loginSubscriptionId, false).first
        }
        
        delay(500L)

        withContext(Dispatchers.Main) {
            processNodesCompleted(count, loginSubscriptionId)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            processNodesFailed()
        }
        Log.e("com.belvetec.loli.fdroid", "Failed to process nodes", e)
    }
}

private fun MainActivity.processNodesCompleted(count: Int, loginSubscriptionId: String) {
    binding.pbWaiting.hide()
    if (count > 0) {
        toast(getString(R.string.title_import_config_count, count))
        mainViewModel.reloadServerList()
        mainViewModel.subscriptionIdChanged(loginSubscriptionId)
        
        // initGroupTab runs 100 ms later, posted on the root view, after the subscription switch
        // has been issued.
        binding.root.postDelayed({
            initGroupTab()
        }, 100)
    } else {
        toastError(R.string.toast_failure)
    }
}

private fun MainActivity.processNodesFailed() {
    binding.pbWaiting.hide()
    toastError(R.string.toast_failure)
}
