package com.dorlanix.tm.util

import android.content.Context

object AppUtils {

    /**
     * The installed versionCode, compared with the server's in the update check.
     */
    @Suppress("DEPRECATION")
    fun getLocalVersion(context: Context): Int =
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
}
