/*
 * Describes one installed app: label, package, icon, system flag, selection value.
 */
package com.belvetec.ang.dto

import android.graphics.drawable.Drawable

data class AppInfo(
    val appName: String,
    val packageName: String,
    val appIcon: Drawable,
    val isSystemApp: Boolean,
    var isSelected: Int
)
