package com.ixrerex.core.environment

import android.content.Context
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * The SDK's folder in the app's private storage; each environment (a subclass) has its own folder
 * in it, named after the class.
 */
open class Environment {
    companion object {
        @JvmStatic
        fun getDataDirectory(context: Context): File = File(context.filesDir, "ixrerex").apply { mkdirs() }

        /**
         * Copies the asset [assetName] into the folder of [environment], named by its last path
         * segment and [suffix], unless the file there already has the SHA-256 [sha256].
         */
        @JvmStatic
        @Throws(NoSuchAlgorithmException::class, IOException::class)
        fun extractFile(
            context: Context,
            environment: Class<out Environment>,
            assetName: String,
            sha256: String,
            suffix: String
        ): File {
            val folder = File(getDataDirectory(context), environment.simpleName).apply { mkdirs() }
            // "models/ocr.bin" with suffix ".enc" becomes "ocr.bin.enc" in the environment's
            // folder.
            val file = File(folder, assetName.substringAfterLast('/') + suffix)
            // The hash is compared as lowercase hex, so an uppercase sha256 forces a copy every
            // time.
            if (!file.exists() || sha256Of(file) != sha256) {
                // Overwrites the existing file in full.
                context.assets.open(assetName).use { input -> file.outputStream().use { input.copyTo(it) } }
            }
            return file
        }

        @Throws(NoSuchAlgorithmException::class, IOException::class)
        private fun sha256Of(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            // Reads the whole file into memory; each byte prints as two unsigned hex digits, -1 as
            // "ff".
            return digest.digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        }
    }
}
