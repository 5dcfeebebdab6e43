/*
 * Launches MainActivity with createAndroidComposeRule and native graphics, checks that the first
 * onboarding page shows and that the start has enqueued the unique periodic sync work, then draws
 * the window into a bitmap and saves it as a PNG. The RuleChain puts HostRule around the compose
 * rule, so the activity starts inside it.
 */
package com.syvovik.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The README's start: MainActivity launched as a user does, its first screen written to target/screenshot.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartAppTest {
    /**
     * This rule launches MainActivity itself before the test body runs.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(HostRule()).around(compose)

    @Test fun firstLaunchShowsOnboarding() {
        compose.waitForIdle()
        compose.onNodeWithText("Suivant").assertExists()
        // The start schedules the background sync as unique periodic work.
        val work = WorkManager.getInstance(compose.activity).getWorkInfosForUniqueWork("syvovik_sync").get()
        // Exactly one entry is expected, and it is waiting to run.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })
        val view = compose.activity.window.decorView
        // The bitmap takes the laid-out decor size; 360×640 dp at xhdpi, a 2.0 density, gives
        // 720×1280 pixels.
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        // The path is relative to the working directory; PNG is lossless, so the quality argument
        // of 100 has no effect.
        File("target/screenshot.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
