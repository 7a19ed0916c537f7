/*
 * Refreshes the server list after sorting by test results, then hides the spinner.
 */
package com.belvetec.ang.ui

internal fun MainActivity.sortByTestResultsCompleted() {
    mainViewModel.reloadServerList()
    binding.pbWaiting.hide()
}
