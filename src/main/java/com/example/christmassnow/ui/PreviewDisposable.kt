/*
 * Cleans up a Compose disposable effect: it unregisters the lifecycle observer, then pauses the
 * snow preview view.
 */
package com.example.christmassnow.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.example.christmassnow.render.SnowPreviewView

class PreviewDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val previewView: SnowPreviewView
) : DisposableEffectResult {
    override fun dispose() {
        // Unregistering first means the observer gets no further lifecycle events after the view
        // is paused.
        lifecycleOwner.lifecycle.removeObserver(observer)
        previewView.pause()
    }
}
