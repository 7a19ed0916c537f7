/*
 * Reads installed-package data from the PackageManager: a suspend call builds an AppInfo list on
 * the IO dispatcher, and a blocking call returns when the calling app's own package was last
 * updated. The object holds no state, so its calls need no order.
 */
package com.belvetec.ang.util

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.belvetec.ang.dto.AppInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AppManagerUtil {

     suspend fun loadNetworkAppList(context: Context) = withContext(Dispatchers.IO) {
        val pm = context.packageManager

        val packageInfoList = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)
        val appList = ArrayList<AppInfo>()
        for (packageInfo in packageInfoList) {
            // Packages with no ApplicationInfo or a null icon are skipped, so the list can be
            // shorter than the installed package count.
            val ai = packageInfo.applicationInfo ?: continue

            val appName = ai.loadLabel(pm).toString()
            val appIcon = ai.loadIcon(pm) ?: continue
            val isSystemApp = (ai.flags and ApplicationInfo.FLAG_SYSTEM) > 0
            val packageName = packageInfo.packageName

            appList.add(
                AppInfo(
                    appName = appName,
                    packageName = packageName,
                    appIcon = appIcon,
                    isSystemApp = isSystemApp,
                    0
                )
            )
        }
        appList
    }

   @Throws(PackageManager.NameNotFoundException::class)
   fun getLastUpdateTime(context: Context): Long {
        val packageInfo = context.packageManager.getPackageInfo(
            context.packageName,
            0
        )
        return packageInfo.lastUpdateTime
    }
}
