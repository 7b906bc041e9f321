package com.welromex.dbs.tv.data.audio

import android.util.Log
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "AnnounceClipCache"

/**
 * Server announcement clips saved in [dir], one file per language, order number and name.
 */
class AnnounceClipCache(private val dir: File) {

    data class CacheStats(val fileCount: Int, val totalBytes: Long)

    /** The saved clip, or null when there is none. */
    suspend fun get(lang: String, orderNumber: Int, name: String?): File? = withContext(Dispatchers.IO) {
        fileFor(lang, orderNumber, name).takeIf { it.isFile && it.length() > 0 }
    }

    /** Saves [bytes] as the clip; null when the file could not be written. */
    suspend fun put(lang: String, orderNumber: Int, name: String?, bytes: ByteArray): File? =
        withContext(Dispatchers.IO) {
            val file = fileFor(lang, orderNumber, name)
            try {
                dir.mkdirs()
                file.writeBytes(bytes)
                file
            } catch (e: IOException) {
                Log.w(TAG, "Could not save clip ${file.name}", e)
                null
            }
        }

    suspend fun stats(): CacheStats = withContext(Dispatchers.IO) {
        val files = dir.listFiles()?.filter { it.isFile }.orEmpty()
        CacheStats(fileCount = files.size, totalBytes = files.sumOf { it.length() })
    }

    suspend fun clear() {
        withContext(Dispatchers.IO) { dir.listFiles()?.forEach { it.delete() } }
    }

    /** The name is hashed, so any customer name gives a safe file name. */
    private fun fileFor(lang: String, orderNumber: Int, name: String?): File {
        val hash = MessageDigest.getInstance("SHA-256").digest(name.orEmpty().toByteArray())
            .take(8).joinToString("") { "%02x".format(it) }
        val safeLang = lang.filter { it.isLetterOrDigit() || it == '-' }
        return File(dir, "${safeLang}_${orderNumber}_$hash.audio")
    }
}
