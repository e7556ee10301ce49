/*
 * Reads file or content URIs into memory through the ContentResolver.
 */
package cn.valvatro.cdam.util

import android.content.Context
import android.net.Uri
import java.io.IOException

object FileUtils {

    /**
     * Reads the whole content behind uri (a file or content URI), or null when it cannot be opened
     * or read.
     */
    fun readFileBytes(context: Context, uri: Uri): ByteArray? = try {
        // use closes the stream even when reading fails. A null stream from the resolver also
        // gives null, and the whole content is held in memory.
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    } catch (e: IOException) {
        e.printStackTrace()
        null
    } catch (e: SecurityException) {
        e.printStackTrace()
        null
    }
}
