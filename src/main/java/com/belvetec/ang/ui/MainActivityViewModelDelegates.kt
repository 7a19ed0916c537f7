/*
 * Expose MainActivity's default view model factory and view model store to code in this package.
 */
package com.belvetec.ang.ui

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore

internal fun MainActivity.mainActivityDefaultViewModelFactory(): ViewModelProvider.Factory =
    this.defaultViewModelProviderFactory

internal fun MainActivity.mainActivityViewModelStore(): ViewModelStore =
    this.viewModelStore
