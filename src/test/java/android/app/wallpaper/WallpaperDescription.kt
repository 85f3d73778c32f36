package android.app.wallpaper

/**
 * Test helper, not the Android class: Robolectric 4.18.1's ShadowWallpaperManager names this
 * API 36 class in its method signatures, and android-all 15 lacks it, so WallpaperManager could
 * not load in the sandbox at all. Loading is all it is for; nothing calls it.
 */
class WallpaperDescription private constructor()
