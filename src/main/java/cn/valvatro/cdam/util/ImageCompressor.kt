/*
 * Turns images into encoded bytes. One path renders a Drawable to a bitmap and encodes it at
 * quality 90. The other shrinks existing image bytes under a size cap, first by lowering JPEG
 * quality and then by halving the dimensions. Both go through encode, which compresses into an
 * in-memory stream.
 */
package cn.valvatro.cdam.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import java.io.ByteArrayOutputStream

/**
 * 图片压缩
 */
object ImageCompressor {

    private const val QUALITY = 90

    /**
     * Encodes what the drawable shows; null when there is no drawable or it has no size.
     */
    fun compress(drawable: Drawable?, format: Bitmap.CompressFormat): ByteArray? {
        if (drawable == null) return null
        // A BitmapDrawable's bitmap is used directly; other drawables are drawn onto a new
        // ARGB_8888 bitmap of their intrinsic size.
        val bitmap = if (drawable is BitmapDrawable && drawable.bitmap != null) drawable.bitmap else {
            // Colour and shape drawables can report -1 for their size, which createBitmap cannot
            // take, so they give null.
            if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) return null
            Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888).also {
                val canvas = Canvas(it)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
            }
        }
        return encode(bitmap, format, QUALITY)
    }

    /**
     * Image bytes of at most maxSize: smaller input is returned as it is, larger input is
     * re-encoded as JPEG with falling quality, then halved in size, until it fits. Null when the
     * bytes are no image.
     */
    fun compress(bytes: ByteArray, maxSize: Long): ByteArray? {
        // Bytes already within maxSize are returned without decoding, whatever their format.
        if (bytes.size <= maxSize) return bytes
        var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        while (true) {
            var quality = QUALITY
            var out = encode(bitmap, Bitmap.CompressFormat.JPEG, quality)
            // Quality goes 90, 80 and so on down to 10, so each size gets at most nine encodings.
            while (out.size > maxSize && quality > 10) {
                quality -= 10
                out = encode(bitmap, Bitmap.CompressFormat.JPEG, quality)
            }
            // Example: a 4000×3000 photo that is still too big at quality 10 is retried at
            // 2000×1500, then 1000×750, and so on. Once a side is under 2 pixels, the last
            // encoding is returned even if it is larger than maxSize.
            if (out.size <= maxSize || bitmap.width < 2 || bitmap.height < 2) return out
            // Halving uses integer division, so a 5-pixel side becomes 2.
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.width / 2, bitmap.height / 2, true)
        }
    }

    private fun encode(bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int): ByteArray =
        ByteArrayOutputStream().also { bitmap.compress(format, quality, it) }.toByteArray()
}
