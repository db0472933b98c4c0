/*
 * Downloads the image at a URL and decodes it into a Bitmap, giving null on any failure.
 */
package me.norderio.fenvinia.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.URL

internal fun fetchThumbnailBitmap(url: String): Bitmap? {
    return try {
        val urlConnection = URL(url).openConnection()
        urlConnection.doInput = true
        urlConnection.connect()
        // The use block closes the stream even if decoding throws.
        urlConnection.getInputStream().use { inputStream ->
            BitmapFactory.decodeStream(inputStream)
        }
    } catch (e: Exception) {
        null
    }
}
