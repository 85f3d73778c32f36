/*
 * Shows a full-screen dialog in which the user pinches and drags a bitmap inside a frame shaped
 * like the screen, then reports the chosen zoom and pan through onApply. While editing, pan is
 * held in pixels from the centred position; it is turned into a fraction of maxPan on entry, once
 * the frame is measured, and turned back into a fraction on Apply. The Canvas and maxPan share the
 * same scale math, so clamping pan to maxPan keeps the image covering the frame. Zoom stays within
 * 1 to 5 throughout.
 */
package com.example.christmassnow.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt

@Composable
fun BackgroundCropDialog(
    bitmap: Bitmap,
    initialZoom: Float,
    initialPanX: Float,
    initialPanY: Float,
    onDismiss: () -> Unit,
    onApply: (zoom: Float, panX: Float, panY: Float) -> Unit,
) {
    val configuration = LocalConfiguration.current
    // Width over height of the screen in dp, clamped so very tall or wide screens still get a
    // usable frame; for example 360 by 800 dp gives 0.45.
    val screenAspect = (configuration.screenWidthDp.toFloat() /
        configuration.screenHeightDp).coerceIn(0.35f, 1.4f)

    // Clamped to the same 1 to 5 range the gestures enforce.
    var zoom by remember { mutableStateOf(initialZoom.coerceIn(1f, 5f)) }
    // Starts at zero because the pixel pan cannot be computed until the viewport size is known.
    var pan by remember { mutableStateOf(Offset.Zero) }
    // Frame size in pixels, set by onSizeChanged; it stays zero until the first layout, and maxPan
    // then returns zero.
    var viewport by remember { mutableStateOf(IntSize.Zero) }
    // Guards the one-time conversion of the initial pan, so later viewport changes do not
    // overwrite what the user has dragged.
    var ready by remember { mutableStateOf(false) }
    val image = remember(bitmap) { bitmap.asImageBitmap() }

    // The initial pan is given as a fraction of the maximum pan, so it can only be applied once the frame is measured.
    LaunchedEffect(viewport) {
        // Example: initialPanX 0.5 with max.x 100 gives pan.x 50; the incoming fractions are not
        // clamped here.
        if (!ready && viewport.width > 0 && viewport.height > 0) {
            val max = maxPan(bitmap, zoom, viewport)
            pan = Offset(initialPanX * max.x, initialPanY * max.y)
            ready = true
        }
    }

    // usePlatformDefaultWidth false lets the dialog fill the whole window instead of the
    // platform's default width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = NightBackground) {
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.systemBars)
                    .padding(20.dp),
            ) {
                // Reserves 300dp for the texts and buttons, but never shrinks the frame below
                // 120dp.
                val maxCropHeight = (maxHeight - 300.dp).coerceAtLeast(120.dp)
                // Takes the narrower of the available width and the width the frame would have at
                // its maximum height.
                val cropWidth = minOf(maxWidth, maxCropHeight * screenAspect)
                // The height is derived from the width so the frame keeps the screen's aspect.
                // Example: maxHeight 800dp gives maxCropHeight 500dp, and an aspect of 0.5 gives a
                // 250dp by 500dp frame if it fits the width.
                val cropHeight = cropWidth / screenAspect

                Column(modifier = Modifier.fillMaxSize()) {
                    Text(
                        "Position background",
                        style = MaterialTheme.typography.headlineSmall,
                        color = FrostWhite,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Pinch to zoom and drag to choose which part of the image the wallpaper shows.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )

                    Spacer(Modifier.height(16.dp))
                    // A full-width row as tall as the frame, which centres the frame horizontally.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(cropHeight),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The clip keeps the zoomed image inside the rounded frame, and
                        // onSizeChanged supplies the pixel viewport that maxPan and the gestures
                        // use.
                        Box(
                            modifier = Modifier
                                .size(cropWidth, cropHeight)
                                .clip(RoundedCornerShape(16.dp))
                                .border(
                                    1.dp,
                                    Color(0x33A8D8F0),
                                    RoundedCornerShape(16.dp),
                                )
                                .background(Color.Black)
                                .onSizeChanged { viewport = it }
                                .pointerInput(bitmap) {
                                    // Zoom is updated first, then the pan is clamped to the
                                    // maximum for the new zoom, so zooming out pulls the image
                                    // back until it covers the frame; for example, a 400px
                                    // viewport with drawW 600 gives max.x 100, and a pan of 150
                                    // becomes 100.
                                    detectTransformGestures { _, panChange, zoomChange, _ ->
                                        zoom = (zoom * zoomChange).coerceIn(1f, 5f)
                                        val max = maxPan(bitmap, zoom, viewport)
                                        val next = pan + panChange
                                        pan = Offset(
                                            next.x.coerceIn(-max.x, max.x),
                                            next.y.coerceIn(-max.y, max.y),
                                        )
                                    }
                                },
                            contentAlignment = Alignment.TopStart,
                        ) {
                            Canvas(modifier = Modifier.fillMaxSize()) {
                                // Taking the larger ratio gives a centre crop, where one side
                                // matches the frame and the other overflows; a 1000 by 500 bitmap
                                // in a 400 by 400 frame gets max(0.4, 0.8) = 0.8, drawing 800 by
                                // 400.
                                val baseScale = max(
                                    size.width / bitmap.width.toFloat(),
                                    size.height / bitmap.height.toFloat(),
                                )
                                val drawW = bitmap.width * baseScale * zoom
                                val drawH = bitmap.height * baseScale * zoom
                                // Centres the image, then shifts it; at pan.x equal to max.x the
                                // left edge lands exactly on the frame's left edge.
                                val left = (size.width - drawW) / 2f + pan.x
                                val top = (size.height - drawH) / 2f + pan.y
                                // Flooring the offset and ceiling the size avoids a one-pixel gap
                                // at the frame edges, and the size is kept at least one pixel.
                                drawImage(
                                    image = image,
                                    dstOffset = IntOffset(floor(left).toInt(), floor(top).toInt()),
                                    dstSize = IntSize(
                                        ceil(drawW).toInt().coerceAtLeast(1),
                                        ceil(drawH).toInt().coerceAtLeast(1),
                                    ),
                                    filterQuality = FilterQuality.Medium,
                                )
                            }
                        }
                    }

                    // The weighted spacer pushes the zoom row and buttons to the bottom of the
                    // column.
                    Spacer(Modifier.weight(1f))
                    Spacer(Modifier.height(12.dp))

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        // Shows zoom as a rounded percentage, such as 1.5 becoming 150%.
                        Text(
                            "Zoom ${(zoom * 100f).roundToInt()}%",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.primary,
                        )
                        // Returns to the plain centre crop, which is always within the pan limits.
                        TextButton(
                            onClick = {
                                zoom = 1f
                                pan = Offset.Zero
                            },
                        ) { Text("Reset") }
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
                        verticalAlignment = Alignment.Top,
                    ) {
                        TextButton(onClick = onDismiss) { Text("Cancel") }
                        // Division is skipped on an axis with no room to pan; for example, pan.x
                        // 50 with max.x 100 reports 0.5, and the result is clamped to -1 to 1.
                        Button(
                            onClick = {
                                // Pan is reported as a fraction of the maximum pan in each direction.
                                val max = maxPan(bitmap, zoom, viewport)
                                val px = if (max.x > 0f) pan.x / max.x else 0f
                                val py = if (max.y > 0f) pan.y / max.y else 0f
                                onApply(zoom, px.coerceIn(-1f, 1f), py.coerceIn(-1f, 1f))
                            },
                        ) { Text("Apply") }
                    }
                }
            }
        }
    }
}

/** Largest pan in each direction that keeps the zoomed image covering the viewport. */
private fun maxPan(bitmap: Bitmap, zoom: Float, viewport: IntSize): Offset {
    // Before measurement no pan is allowed, so the gesture clamp pins the pan to zero.
    if (viewport.width == 0 || viewport.height == 0) return Offset.Zero
    val baseScale = max(
        viewport.width / bitmap.width.toFloat(),
        viewport.height / bitmap.height.toFloat(),
    )
    val drawW = bitmap.width * baseScale * zoom
    val drawH = bitmap.height * baseScale * zoom
    // Half of the overflow on each axis, because the image is centred; an axis that does not
    // overflow, such as the matching side at zoom 1, gets zero.
    return Offset(
        max(0f, (drawW - viewport.width) / 2f),
        max(0f, (drawH - viewport.height) / 2f),
    )
}
