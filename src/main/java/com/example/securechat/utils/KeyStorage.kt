/*
 * Reads the private key text from the app-specific external files directory, returning null when
 * no key file exists.
 */
package com.example.securechat.utils

import android.content.Context
import java.io.File
import java.io.FileNotFoundException

object KeyStorage {
    @Throws(FileNotFoundException::class)
    fun loadPrivateKeyHex(context: Context): String? {
        val dir = context.getExternalFilesDir(null)
        val file = File(dir, "privateKey.txt")
        // Returns the whole file contents without trimming or hex validation.
        return if (file.exists()) file.readText() else null
    }
}
