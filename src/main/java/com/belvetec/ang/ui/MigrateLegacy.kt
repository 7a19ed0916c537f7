/*
 * Reports a successful legacy migration with a toast and server-list reload; a false result does
 * nothing.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.R
import com.belvetec.ang.extension.toast

internal fun MainActivity.migrateLegacyCompleted(result: Boolean) {
    if (result) {
        toast(getString(R.string.migration_success))
        mainViewModel.reloadServerList()
    }
}
