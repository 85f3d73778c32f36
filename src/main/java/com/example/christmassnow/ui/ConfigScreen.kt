/*
 * Builds the settings screen of the snow wallpaper: a live preview view at the top, slider, chip
 * and switch controls below, and a pinned bar with reset and apply actions. Every control writes
 * through SettingsRepository.update with a copy of the current SnowSettings. The screen then reads
 * the result back from the repository's settings flow, so the repository holds every shown value.
 * Settings changes, the loaded background bitmap and, while tilt is on and the screen is resumed,
 * accelerometer readings are all pushed into one remembered SnowPreviewView. Lifecycle events
 * pause and resume that view, and a resumed flag gates the tilt loop.
 */
package com.example.christmassnow.ui

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.example.christmassnow.background.BackgroundRepository
import com.example.christmassnow.data.SettingsRepository
import com.example.christmassnow.data.SnowSettings
import com.example.christmassnow.render.SnowPreviewView
import com.example.christmassnow.sensor.TiltSensor
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Configuration screen with a live snow preview and the snow, performance
 * and background settings sections.
 */
@Composable
fun ConfigScreen(
    repository: SettingsRepository,
    onApplyWallpaper: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // collectAsState recomposes the screen on each new SnowSettings the repository emits; every
    // control below reads its value from here instead of keeping local state.
    val settings by repository.settings.collectAsState()
    // Created once and reused across recompositions; the same instance is handed to AndroidView in
    // PreviewCard and receives settings, background and tilt from the effects below.
    val preview = remember { SnowPreviewView(context) }
    val lifecycleOwner = LocalLifecycleOwner.current
    var showCrop by remember { mutableStateOf(false) }
    // Starts false, so the tilt loop stays idle until the lifecycle observer sees ON_RESUME.
    var resumed by remember { mutableStateOf(false) }
    // Checked once and remembered; it only decides whether the system wallpaper button is enabled
    // and is not rechecked while the screen stays composed.
    val canReadSystemWallpaper = remember { BackgroundRepository.canReadSystemWallpaper(context) }

    // Keyed on the whole settings object, so any change (a slider step, a chip, the switch)
    // relaunches this effect and resubmits the full settings to the preview.
    LaunchedEffect(settings) { preview.submitSettings(settings) }

    // Reloads on the IO dispatcher only when backgroundVersion or usesDefaultBackground changes;
    // other changes, such as zoom or pan, keep the loaded bitmap. Until a reload finishes, the
    // state keeps its previous value, which starts as null.
    val background by produceState<Bitmap?>(
        initialValue = null,
        settings.backgroundVersion,
        settings.usesDefaultBackground
    ) { value = withContext(Dispatchers.IO) { loadBackground(context, settings) } }
    // Runs for each new bitmap, including null, so the preview also learns when no background is
    // loaded.
    LaunchedEffect(background) { preview.submitBackground(background) }

    // Pause and resume the preview together with the lifecycle.
    DisposableEffect(lifecycleOwner, preview) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> { resumed = true; preview.resume() }
                Lifecycle.Event.ON_PAUSE -> { resumed = false; preview.pause() }
                else -> Unit
            }
        }
        // A lifecycle that is already resumed replays its events to a newly added observer, so
        // ON_RESUME arrives at once and sets resumed to true without waiting for the next resume.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // The preview is paused on disposal as well, because once the observer is removed no
            // later ON_PAUSE can reach it.
            preview.pause()
        }
    }

    // Feed tilt into the preview while tilt is enabled and the screen is resumed.
    LaunchedEffect(settings.tiltEnabled, resumed) {
        // Both keys restart this effect, and when either is false the tilt is zeroed so the snow
        // falls unsteered. Example: switching tilt off while resumed cancels the running loop
        // below, whose finally block stops the sensor, and then this branch zeroes the tilt again.
        if (!settings.tiltEnabled || !resumed) {
            preview.submitTilt(0f, 0f)
            return@LaunchedEffect
        }
        // A new TiltSensor is created for each run of the effect and belongs to that run; start
        // and stop are paired through the try/finally.
        val sensor = TiltSensor(context)
        sensor.start()
        try {
            // Polls the sensor's latest gravity values on a timer instead of reacting to sensor
            // events; delay suspends, so cancelling the effect ends the loop at the next wait.
            while (isActive) {
                preview.submitTilt(sensor.gravityX, sensor.gravityY)
                delay(40) // ~25 Hz
            }
        } finally {
            // Also runs on cancellation, so pausing, leaving the screen or disabling tilt stops
            // the sensor and resets the preview tilt.
            sensor.stop()
            preview.submitTilt(0f, 0f)
        }
    }

    // The picker returns null when the user backs out, and then nothing is stored; otherwise the
    // chosen image is applied in a coroutine on the screen's scope.
    val pickPhoto = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
        onResult = { uri -> if (uri != null) scope.launch { applyPickedBackground(repository, context, uri) } }
    )

    // Copied into a plain local so the null check in the crop dialog condition can smart-cast it,
    // which the delegated background property does not allow.
    val activeBackground = background

    val backgroundBrush = Brush.verticalGradient(listOf(NightBackground, Color(0xFF0B1822), NightBackground))

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundBrush),
        contentAlignment = Alignment.TopStart
    ) {
        Column(modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.systemBars)
        ) {
            // weight(1f) gives the scrolling column all the height left after BottomBar, so the
            // bottom bar stays pinned below the scrolled content.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
            ) {
                Header()
                PreviewCard(preview, settings)
                SnowSection(settings, repository)
                PerformanceSection(settings, repository)
                BackgroundSection(
                    settings = settings,
                    canReadSystemWallpaper = canReadSystemWallpaper,
                    onChoosePhoto = { pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    onUseSystemWallpaper = {
                        scope.launch {
                            // The import runs on the IO dispatcher, and the rest of this block
                            // resumes on the scope's own dispatcher, where the Toast calls below
                            // run.
                            val imported = withContext(Dispatchers.IO) { importWallpaper(context) }
                            if (imported) {
                                // Bumping backgroundVersion changes a produceState key, which
                                // makes the screen reload the background. Zoom and pan go back to
                                // 1, 0 and 0 so an earlier crop is not carried over to the new
                                // image.
                                repository.update { current ->
                                    current.copy(
                                        backgroundZoom = 1f,
                                        backgroundPanX = 0f,
                                        backgroundPanY = 0f,
                                        backgroundVersion = current.backgroundVersion + 1,
                                        usesDefaultBackground = false
                                    )
                                }
                                Toast.makeText(context, "Current wallpaper imported", Toast.LENGTH_SHORT).show()
                            } else {
                                // A false result leaves the settings unchanged and only shows this
                                // message.
                                Toast.makeText(
                                    context,
                                    "This Android version does not let apps read the current wallpaper. Choose a photo instead.",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    },
                    onUseDefault = {
                        repository.update {
                            // backgroundVersion is left as it is; flipping usesDefaultBackground
                            // alone restarts the background load, since it is also a produceState
                            // key.
                            it.copy(
                                backgroundZoom = 1f,
                                backgroundPanX = 0f,
                                backgroundPanY = 0f,
                                usesDefaultBackground = true
                            )
                        }
                    },
                    onCrop = { showCrop = true }
                )
                Spacer(Modifier.height(12.dp))
            }
            BottomBar(
                onApply = onApplyWallpaper,
                onReset = { repository.reset() }
            )
        }
    }

    // The dialog opens only while a background bitmap is loaded. Its initial framing comes from
    // the saved settings, and Apply writes all three values in one update before closing.
    if (showCrop && activeBackground != null) {
        BackgroundCropDialog(
            bitmap = activeBackground,
            initialZoom = settings.backgroundZoom,
            initialPanX = settings.backgroundPanX,
            initialPanY = settings.backgroundPanY,
            onDismiss = { showCrop = false },
            onApply = { z, x, y ->
                repository.update { it.copy(backgroundZoom = z, backgroundPanX = x, backgroundPanY = y) }
                showCrop = false
            }
        )
    }
}

/**
 * Static title block; it reads no settings and takes no callbacks.
 */
@Composable
private fun Header() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 20.dp, end = 12.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "Christmas Snow",
                style = MaterialTheme.typography.headlineSmall,
                color = FrostWhite
            )
            Text(
                text = "Procedural snowfall live wallpaper",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Hosts the shared preview view inside a rounded, bordered frame with an overlay badge. The badge
 * text recomposes when settings.frameRate changes, for example a frameRate of 30 reads "LIVE
 * PREVIEW · 30 FPS".
 */
@Composable
private fun PreviewCard(preview: SnowPreviewView, settings: SnowSettings) {
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(300.dp)
                .clip(RoundedCornerShape(22.dp))
                .border(1.dp, Color(0x33A8D8F0), RoundedCornerShape(22.dp))
                .background(Color(0xFF040A10))
        ) {
            // The factory returns the remembered instance instead of building a new view, so the
            // effects in ConfigScreen keep driving the same view that is on screen.
            AndroidView(factory = { preview }, modifier = Modifier.fillMaxSize())
            Row(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(12.dp)
                    .clip(CircleShape)
                    .background(Color(0x66030A10))
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(6.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF9BE8B0))
                )
                Spacer(Modifier.size(6.dp))
                Text(
                    text = "LIVE PREVIEW · ${settings.frameRate} FPS",
                    style = MaterialTheme.typography.labelSmall,
                    color = Color(0xFFDDEBF5)
                )
            }
        }
    }
}

/**
 * Each slider writes one field through repository.update and shows the value held in settings, so
 * its position follows the stored value rather than local slider state.
 */
@Composable
private fun SnowSection(settings: SnowSettings, repository: SettingsRepository) {
    SectionCard("Snow") {
        SliderRow("Density", settings.density, onChange = { v -> repository.update { it.copy(density = v) } })
        SliderRow("Falling speed", settings.fallSpeed, onChange = { v -> repository.update { it.copy(fallSpeed = v) } })
        SliderRow("Flake size", settings.flakeSize, onChange = { v -> repository.update { it.copy(flakeSize = v) } })
        SliderRow("Wind strength", settings.wind, onChange = { v -> repository.update { it.copy(wind = v) } })
        SliderRow("Turbulence", settings.turbulence, onChange = { v -> repository.update { it.copy(turbulence = v) } })
        SliderRow("Simulation depth", settings.depth, onChange = { v -> repository.update { it.copy(depth = v) } })
        SliderRow("Opacity", settings.opacity, onChange = { v -> repository.update { it.copy(opacity = v) } })
        SliderRow("Depth of field", settings.depthOfField, onChange = { v -> repository.update { it.copy(depthOfField = v) } })
    }
}

@Composable
private fun PerformanceSection(settings: SnowSettings, repository: SettingsRepository) {
    SectionCard("Performance") {
        Text(
            text = "Frame rate",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface
        )
        Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // One chip per entry of SnowSettings.FRAME_RATES, in that order; tapping a chip stores
            // its value, which also changes the preview badge.
            for (fps in SnowSettings.FRAME_RATES) {
                // A chip shows as selected only when it matches settings.frameRate exactly.
                FilterChip(
                    selected = settings.frameRate == fps,
                    onClick = { repository.update { it.copy(frameRate = fps) } },
                    label = { Text("$fps FPS") },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.primary,
                        selectedLabelColor = MaterialTheme.colorScheme.onPrimary
                    )
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Accelerometer gravity", style = MaterialTheme.typography.bodyMedium)
                Text(
                    "Tilt the device to steer the snow",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The switch writes tiltEnabled, a key of the tilt effect in ConfigScreen, so toggling
            // it starts or stops the sensor loop.
            Switch(
                checked = settings.tiltEnabled,
                onCheckedChange = { checked -> repository.update { it.copy(tiltEnabled = checked) } }
            )
        }
    }
}

/**
 * Holds no state of its own: every action is a callback supplied by ConfigScreen, and only the
 * texts and enabled flags come from the arguments.
 */
@Composable
private fun BackgroundSection(
    settings: SnowSettings,
    canReadSystemWallpaper: Boolean,
    onChoosePhoto: () -> Unit,
    onUseSystemWallpaper: () -> Unit,
    onUseDefault: () -> Unit,
    onCrop: () -> Unit
) {
    SectionCard("Background") {
        Text(
            text = if (settings.usesDefaultBackground) {
                "Using the built-in winter scene"
            } else {
                "Using your own image"
            },
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(10.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onChoosePhoto, modifier = Modifier.fillMaxWidth()) { Text("Choose photo") }
            // Disabled when canReadSystemWallpaper is false, and its label then says the wallpaper
            // is not available.
            OutlinedButton(
                onClick = onUseSystemWallpaper,
                modifier = Modifier.fillMaxWidth(),
                enabled = canReadSystemWallpaper
            ) {
                Text(
                    if (canReadSystemWallpaper) "Use current wallpaper"
                    else "Current wallpaper not available"
                )
            }
            // Disabled while the built-in background is already in use.
            OutlinedButton(
                onClick = onUseDefault,
                modifier = Modifier.fillMaxWidth(),
                enabled = !settings.usesDefaultBackground
            ) { Text("Restore default") }
            // Always enabled; ConfigScreen shows the crop dialog only once a background bitmap has
            // loaded.
            OutlinedButton(onClick = onCrop, modifier = Modifier.fillMaxWidth()) {
                Text("Crop and framing")
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Photos are copied into private app storage and downsampled to at most 2048 px. No storage permission is needed.",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * Reset keeps its content width, and the apply button takes the rest of the row through
 * weight(1f); both buttons share the 52 dp height.
 */
@Composable
private fun BottomBar(onApply: () -> Unit, onReset: () -> Unit) {
    Surface(
        color = Color(0xF20A151E),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedButton(
                onClick = onReset,
                modifier = Modifier.height(52.dp),
                shape = RoundedCornerShape(16.dp)
            ) { Text("Reset settings") }
            Button(
                onClick = onApply,
                modifier = Modifier
                    .weight(1f)
                    .height(52.dp),
                shape = RoundedCornerShape(16.dp)
            ) { Text("Wallpaper") }
        }
    }
}

/**
 * content has a ColumnScope receiver, so callers place their rows directly in the card's inner
 * column below the title.
 */
@Composable
private fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = CardSurface)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.height(8.dp))
            content()
        }
    }
}

/**
 * Renders one setting in the 0..1 range as a slider with a percent label. Example: a value of
 * 0.375 gives 37.5, which roundToInt turns into "38%".
 */
@Composable
private fun SliderRow(label: String, value: Float, onChange: (Float) -> Unit) {
    Column(modifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 2.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(text = label, style = MaterialTheme.typography.bodyMedium)
            Text(
                text = "${(value * 100f).roundToInt()}%",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary
            )
        }
        // onValueChange fires on every drag step, so each step goes through repository.update and
        // comes back here as the new value.
        Slider(
            value = value,
            onValueChange = onChange,
            valueRange = 0f..1f,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
