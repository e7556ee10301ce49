/*
 * Keeps byte files in a size-limited DiskLruCache in a "pdf" folder under the app cache directory,
 * with putPdf and getPdf as the public entry points. Each put or get opens its own cache instance
 * and closes it before returning, so no cache object is shared between calls.
 */
package cn.valvatro.cdam.data.local

import android.os.Environment
import cn.valvatro.cdam.AppHelper
import com.jakewharton.disklrucache.DiskLruCache
import java.io.File
import java.io.IOException
import java.io.InputStream

object CacheHelper {

    private val tag = CacheHelper::class.java.name

    // pdf cache -->

    private const val DISK_CACHE_MAX_SIZE = 1024L * 1024L * 20L

    fun putPdf(fileName: String, fileBytes: ByteArray) {
        putFile("pdf",
                DISK_CACHE_MAX_SIZE,
                fileName,
                fileBytes)
    }

    fun getPdf(fileName: String) : InputStream? {
        return getFile("pdf",
                DISK_CACHE_MAX_SIZE,
                fileName)
    }

    private fun putFile(cacheDirectoryName: String,
                        maxSize: Long,
                        fileName: String,
                        bytes: ByteArray) {
        // 173 is passed as the app version and 1 as the value count, so each entry holds a single
        // stream at index 0.
        val diskLruCache = DiskLruCache.open(getAppDiskCacheDir(cacheDirectoryName),
                173,
                1,
                maxSize)
        // Lowercasing the key makes names that differ only in case share one entry.
        val diskLruCacheEditor = diskLruCache.edit(fileName.toLowerCase())
        try {
            diskLruCacheEditor.newOutputStream(0).use { it.write(bytes) }
            diskLruCacheEditor.commit()
        } catch (e: IOException) {
            // Drops the unfinished edit so a partial write never becomes a readable entry.
            diskLruCacheEditor.abortUnlessCommitted()
        } finally {
            diskLruCache.close()
        }
    }

    private fun getFile(cacheDirectoryName: String,
                        maxSize: Long,
                        fileName: String) : InputStream? {
        var inputStream : InputStream? = null
        val diskLruCache = DiskLruCache.open(getAppDiskCacheDir(cacheDirectoryName),
                173,
                1,
                maxSize)
        try {
            val diskLruCacheSnapshot = diskLruCache.get(fileName.toLowerCase())
            if (diskLruCacheSnapshot != null) {
                inputStream = diskLruCacheSnapshot.getInputStream(0)
            }
        } catch (e: IOException) {
        } finally {
            // The snapshot's stream stays open for the caller after the cache closes.
            diskLruCache.close()
        }
        // Null when the entry is missing or reading it threw an IOException.
        return inputStream
    }

    /**
     * cache dir
     */
    fun getAppDiskCacheDir(uniqueName: String): File {
        val context = AppHelper.getApplication()
        // For uniqueName "pdf" the result is the chosen cache path plus "/pdf"; external storage
        // is used whenever it is mounted or not removable.
        val cachePath = if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() || !Environment.isExternalStorageRemovable()) {
            context.externalCacheDir.path
        } else {
            context.cacheDir.path
        }
        return File(cachePath + File.separator + uniqueName)
    }
}
