package com.example.christmassnow.background

import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.example.christmassnow.data.SnowSettings
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The user's background image: imported from a picked photo or the system wallpaper, downsampled
 * to at most [MAX_SIDE] px and kept in private storage, one file in place of the previous one.
 */
object BackgroundRepository {

    private const val MAX_SIDE = 2048
    private const val FILE_NAME = "background.png"

    /** Whether this device lets the app read the current system wallpaper. */
    fun canReadSystemWallpaper(context: Context): Boolean =
        runCatching { openSystemWallpaper(context)?.use { true } ?: false }.getOrDefault(false)

    /** The built-in scene when the settings ask for it or no stored image can be decoded. */
    fun getBitmap(context: Context, settings: SnowSettings): Bitmap {
        if (settings.usesDefaultBackground) return DefaultBackground.get()
        return BitmapFactory.decodeFile(file(context).path) ?: DefaultBackground.get()
    }

    /** Stores the picked image; throws when it cannot be read. */
    fun importFromUri(context: Context, uri: Uri) =
        store(context) { context.contentResolver.openInputStream(uri) }

    /** Stores the current system wallpaper; false when it cannot be read. */
    fun importSystemWallpaper(context: Context): Boolean =
        runCatching { store(context) { openSystemWallpaper(context) } }.isSuccess

    private fun openSystemWallpaper(context: Context): InputStream? =
        WallpaperManager.getInstance(context).getWallpaperFile(WallpaperManager.FLAG_SYSTEM)
            ?.let { ParcelFileDescriptor.AutoCloseInputStream(it) }

    private fun store(context: Context, open: () -> InputStream?) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open()?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("Unreadable image")
        val longest = max(bounds.outWidth, bounds.outHeight)
        // The power-of-two decode keeps memory low; the exact scale to MAX_SIDE follows.
        var sampleSize = 1
        while (longest / (sampleSize * 2) >= MAX_SIDE) sampleSize *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val decoded = open()?.use { BitmapFactory.decodeStream(it, null, options) }
            ?: throw IOException("Unreadable image")
        val scale = MAX_SIDE.toFloat() / max(decoded.width, decoded.height)
        val bitmap = if (scale >= 1f) decoded else Bitmap.createScaledBitmap(
            decoded,
            (decoded.width * scale).roundToInt(),
            (decoded.height * scale).roundToInt(),
            true,
        )
        file(context).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun file(context: Context) = File(context.filesDir, FILE_NAME)
}
