/*
 * Shows the result of a subscription update: a positive count toasts and reloads the server list,
 * otherwise an error toast appears; the spinner is always hidden.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.R
import com.belvetec.ang.extension.toast
import com.belvetec.ang.extension.toastError

internal fun MainActivity.importConfigViaSubCompleted(count: Int) {
    if (count > 0) {
        toast(getString(R.string.title_update_config_count, count))
        mainViewModel.reloadServerList()
    } else {
        // The login-imported group gets its own message instead of the generic failure toast.
        if(mainViewModel.subscriptionId == "__LOGIN_IMPORTED__"){
            toast("Login-imported nodes cannot be updated via subscription")
        } else {
            toastError(R.string.toast_failure)
        }
    }
    binding.pbWaiting.hide()
}
