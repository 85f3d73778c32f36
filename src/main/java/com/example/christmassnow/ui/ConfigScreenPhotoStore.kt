package com.example.christmassnow.ui

import android.content.Context
import android.net.Uri

import com.example.christmassnow.background.BackgroundRepository

/** Imports the picked photo; returns whether the import succeeded. */
internal fun storeBackground(context: Context, uri: Uri): Boolean =
    runCatching { BackgroundRepository.importFromUri(context, uri) }.isSuccess
