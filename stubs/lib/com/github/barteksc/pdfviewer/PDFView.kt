// Stand-in for the unserved android-pdf-viewer library: keeps the loaded PDF document and shows
// its page count.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import java.io.InputStream

class PDFView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /** The bytes of the last loaded document, null before any load. */
    var document: ByteArray? = null
        private set

    /** Pages of the document, counted from its page objects. */
    val pageCount: Int
        get() = document?.let { PAGE.findAll(String(it, Charsets.ISO_8859_1)).count() } ?: 0

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.DKGRAY
        textAlign = Paint.Align.CENTER
        textSize = 16 * resources.displayMetrics.scaledDensity
    }

    /** Reads the stream (and closes it) when load() is called. */
    fun fromStream(stream: InputStream) = Configurator { stream.use { it.readBytes() } }

    inner class Configurator(private val source: () -> ByteArray) {
        fun load() {
            document = source()
            invalidate()
        }
    }

    /**
     * This stub draws only the page count; the library renders the document's pages.
     */
    override fun onDraw(canvas: Canvas) {
        if (document != null) canvas.drawText("$pageCount", width / 2f, height / 2f, paint)
    }

    private companion object {
        val PAGE = Regex("/Type\\s*/Page(?!s)")
    }
}
