/*
 * Shows short toasts from a string or from a string resource id.
 */
package com.belvetec.ang.extension

import android.content.Context
import android.widget.Toast

fun Context.toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

fun Context.toastError(message: Int) = toast(getString(message))
