package com.belvetec.ang.ui

import android.util.Log
import com.belvetec.ang.extension.toast
import com.belvetec.ang.extension.toastError
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Runs the import off the main thread and reports back on Main; any exception hides the spinner
 * and shows a failure toast instead of propagating.
 */
internal suspend fun MainActivity.importBatchConfigTask(server: String) {
    try {
        // The true flag and the current subscriptionId are passed through; the first count drives
        // the success toast, the second shows the new subscription groups.
        val (count, countSub) = AngConfigManager.importBatchConfig(server, mainViewModel.subscriptionId, true)
        delay(500L)

        withContext(Dispatchers.Main) {
            importBatchConfigCompleted(count, countSub)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            importBatchConfigFailed()
        }
        Log.e("com.belvetec.loli.fdroid", "Failed to import batch config", e)
    }
}

/**
 * A zero count with no new subscription is treated as failure even though no exception occurred.
 */
private fun MainActivity.importBatchConfigCompleted(count: Int, countSub: Int) {
    if (count > 0) {
        toast(getString(R.string.title_import_config_count, count))
        mainViewModel.reloadServerList()
        mainViewModel.subscriptionIdChanged(mainViewModel.subscriptionId)
    } else if (countSub == 0) {
        toastError(R.string.toast_failure)
    }
    if (countSub > 0) {
        initGroupTab()
    }
    binding.pbWaiting.hide()
}

private fun MainActivity.importBatchConfigFailed() {
    binding.pbWaiting.hide()
    toastError(R.string.toast_failure)
}
