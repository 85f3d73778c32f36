package com.example.christmassnow.ui

import android.content.Context

import com.example.christmassnow.background.BackgroundRepository

/** Imports the system wallpaper; returns whether that succeeded. */
internal fun importWallpaper(context: Context): Boolean =
    BackgroundRepository.importSystemWallpaper(context)
