package com.daltenix.eyeEar.utils

import app.store.KeyStore
import java.io.File

/** The SDK's files: under the app's external files folder, or its files folder. */
object FileUtil {
    @JvmStatic
    fun rootDir(): String {
        val context = KeyStore.context ?: return System.getProperty("java.io.tmpdir") ?: "."
        return (context.getExternalFilesDir(null) ?: context.filesDir).absolutePath
    }

    @JvmStatic
    fun join(dir: String, name: String): String = File(dir, name).path

    /** The path of [name] under [dir], its parent folders made. */
    @JvmStatic
    fun createFile(dir: String, name: String): String {
        val file = File(dir, name)
        file.parentFile?.mkdirs()
        return file.path
    }
}
