/*
 * Writes debug dumps into subfolders of directory. Both dump methods get their file through
 * fileIn, which creates the subfolder as needed. They skip silently when directory is null or the
 * folder cannot be made.
 */
package com.ixrerex.commons.log

import android.graphics.Bitmap
import java.io.File

/**
 * Writes debug dumps (images, text) into subfolders of [directory]; nothing is written while it is
 * null.
 */
object LogUtils {

    @JvmStatic
    @Volatile
    var directory: File? = null

    @JvmStatic
    fun dumpImageInSubfolder(
        bitmap: Bitmap,
        subfolder: String,
        format: Bitmap.CompressFormat,
        quality: Int,
        fileName: String
    ) {
        val file = fileIn(subfolder, fileName) ?: return
        try {
            // use closes the stream even when compress throws, and write failures are logged, not
            // rethrown.
            file.outputStream().use { bitmap.compress(format, quality, it) }
        } catch (e: Exception) {
            Log.printStackTrace(e)
        }
    }

    @JvmStatic
    fun logInfoInSubfolder(text: String, subfolder: String, fileName: String) {
        val file = fileIn(subfolder, fileName) ?: return
        try {
            file.writeText(text)
        } catch (e: Exception) {
            Log.printStackTrace(e)
        }
    }

    private fun fileIn(subfolder: String, fileName: String): File? {
        val folder = File(directory ?: return null, subfolder)
        // A file of the same name already in the folder is overwritten by either dump.
        return if (folder.isDirectory || folder.mkdirs()) File(folder, fileName) else null
    }
}
