package com.welletix.user.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Scales a picture down to at most 1024 px on its longer side and saves it as a JPEG in the
 * app's cache folder. compressImage returns the saved file's path, or "" when the picture cannot
 * be read or saved; run as a task, it does the same for the path it is executed with.
 */
class ImageCompression(private val context: Context?) : AsyncTask<String, Void, String>() {

    override fun doInBackground(vararg params: String?): String = compressImage(params.firstOrNull())

    fun compressImage(imagePath: String?): String {
        val folder = context?.cacheDir ?: return ""
        if (imagePath.isNullOrEmpty()) return ""
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // Reads only the size. A file that cannot be decoded leaves the width or height not
        // positive.
        BitmapFactory.decodeFile(imagePath, options)
        if (options.outWidth <= 0 || options.outHeight <= 0) return ""
        // Decodes at the largest power-of-two reduction that still leaves MAX_SIZE or more.
        var sampleSize = 1
        // For example, with a 4000 px side: 4000/2 = 2000 still reaches 1024, but 4000/4 = 1000
        // does not, so sampleSize is 2.
        while (max(options.outWidth, options.outHeight) / (sampleSize * 2) >= MAX_SIZE) sampleSize *= 2
        options.inJustDecodeBounds = false
        options.inSampleSize = sampleSize
        var bitmap = BitmapFactory.decodeFile(imagePath, options) ?: return ""
        // For example, 2000×1500 gives a scale of 0.512 and a size of 1024×768. A picture already
        // within 1024 keeps its size.
        val scale = MAX_SIZE.toFloat() / max(bitmap.width, bitmap.height)
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(
                bitmap, (bitmap.width * scale).roundToInt(), (bitmap.height * scale).roundToInt(), true
            )
        }
        // Every call writes a new file; nothing here removes earlier ones.
        val file = File(folder, "IMG_${System.currentTimeMillis()}.jpg")
        return try {
            // use closes the stream even when writing throws.
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
            file.absolutePath
        } catch (e: IOException) {
            e.printStackTrace()
            ""
        }
    }

    companion object {
        private const val MAX_SIZE = 1024
        private const val QUALITY = 80
    }
}
