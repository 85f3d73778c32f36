package com.example.christmassnow

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.christmassnow.data.SettingsRepository
import com.example.christmassnow.render.SnowPreviewView
import com.example.christmassnow.ui.ConfigActivity

/** A new SettingsRepository: `get` keeps its first instance, with that test's values, for the JVM. */
fun freshSettings(): SettingsRepository {
    SettingsRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    return SettingsRepository.get(ApplicationProvider.getApplicationContext())
}

/**
 * Starts the configuration screen as Android starts the launcher, runs [test] on it and closes it:
 * a screen left open would keep later tests' Compose from getting idle.
 */
fun launchConfigScreen(test: (ConfigActivity) -> Unit) =
    ActivityScenario.launch(ConfigActivity::class.java).use { scenario ->
        lateinit var activity: ConfigActivity
        scenario.onActivity { activity = it }
        test(activity)
    }

val ConfigActivity.preview: SnowPreviewView
    get() = findPreview(window.decorView)!!

private fun findPreview(view: View): SnowPreviewView? =
    view as? SnowPreviewView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::findPreview)

/** Reads a private field, for state that the app keeps to itself. */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

/** Waits up to 10 s for work on other threads, running [step] between looks. */
fun awaitTrue(step: () -> Unit = {}, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Condition still false after 10 s" }
        Thread.sleep(10)
        step()
    }
}

/** Runs the main looper while it waits, as waitUntil does not. */
fun ComposeTestRule.awaitTrue(condition: () -> Boolean) = awaitTrue(::waitForIdle, condition)
