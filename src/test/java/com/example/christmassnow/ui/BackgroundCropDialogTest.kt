/*
 * Checks the background crop dialog's editing flow. A pinch and a drag change zoom and pan only
 * when Apply is pressed, Cancel leaves the stored framing as it was, and Reset followed by Apply
 * restores zoom 1 and no pan.
 */
package com.example.christmassnow.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipe
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.christmassnow.freshSettings
import com.example.christmassnow.launchConfigScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Fixes the screen size, so the dialog's centre and the gestures around it land the same way on
 * every run.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class BackgroundCropDialogTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun pinchAndDragAreStoredOnApplyWhileCancelAndResetUndoThem() {
        val repository = freshSettings()
        launchConfigScreen {
            openDialog()
            // The frame takes the middle of the dialog.
            compose.onNode(isDialog()).performTouchInput {
                // Both fingers move outward, from 40 px apart to 160 px apart, which must raise
                // the zoom above 1.
                pinch(center - Offset(20f, 0f), center - Offset(80f, 0f), center + Offset(20f, 0f), center + Offset(80f, 0f))
            }
            // A drag right and down must give positive pan on both axes, the direction that brings
            // the left and top edges into view.
            compose.onNode(isDialog()).performTouchInput { swipe(center, center + Offset(60f, 60f)) }
            compose.onNodeWithText("Apply").performClick()
            val framed = repository.settings.value
            assertTrue(framed.backgroundZoom > 1f && framed.backgroundPanX > 0f && framed.backgroundPanY > 0f)
            compose.onNode(isDialog()).assertDoesNotExist()

            openDialog()
            // A drag the other way, then Cancel, must store nothing.
            compose.onNode(isDialog()).performTouchInput { swipe(center, center - Offset(120f, 120f)) }
            compose.onNodeWithText("Cancel").performClick()
            assertEquals(framed, repository.settings.value)

            openDialog()
            compose.onNodeWithText("Reset").performClick()
            compose.onNodeWithText("Apply").performClick()
            val reset = repository.settings.value
            assertEquals(Triple(1f, 0f, 0f), Triple(reset.backgroundZoom, reset.backgroundPanX, reset.backgroundPanY))
        }
    }

    private fun openDialog() {
        compose.onNodeWithText("Crop and framing").performScrollTo().performClick()
        // The dialog's title confirms that it opened.
        compose.onNodeWithText("Position background").assertExists()
    }
}
