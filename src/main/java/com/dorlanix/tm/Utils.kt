package com.dorlanix.tm

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import java.io.File

object Utils {

    /**
     * The file behind a picked image: a file Uri's path, else the media store's path when it is
     * readable, else a copy of the content in the cache folder.
     */
    fun getFileByUri(uri: Uri, context: Context): File {
        if (uri.scheme == ContentResolver.SCHEME_FILE) return File(uri.path)
        val path = try {
            context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null }
        } catch (e: Exception) {
            null
        }
        if (path != null && File(path).canRead()) return File(path)
        val file = File(context.cacheDir, "${System.currentTimeMillis()}.jpg")
        context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        return file
    }

    fun getBitmapFromUri(uri: Uri, context: Context): Bitmap? =
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }

    /**
     * The whole text of an asset file.
     */
    fun getJson(fileName: String, context: Context): String =
            context.assets.open(fileName).bufferedReader().use { it.readText() }

    fun getLocalVersionName(context: Context): String =
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
}
