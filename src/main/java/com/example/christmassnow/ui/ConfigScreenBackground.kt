package com.example.christmassnow.ui

import android.content.Context
import android.graphics.Bitmap

import com.example.christmassnow.background.BackgroundRepository
import com.example.christmassnow.data.SnowSettings

/** Loads the background bitmap for the current settings. */
internal fun loadBackground(context: Context, settings: SnowSettings): Bitmap =
    BackgroundRepository.getBitmap(context, settings)
