/*
 * Robolectric test that starts MainActivity on a fresh database and walks every bottom
 * destination. For each one it checks a string that screen shows and saves a PNG of the window.
 */
package com.tormerix.sja

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start command of the README: every bottom destination, with a screenshot of each. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Order 0 makes FreshDbRule the outer rule, so the database is reset before the activity
     * launches.
     */
    @get:Rule(order = 0) val fresh = FreshDbRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun everyDestinationOpensItsScreen() {
        // Each destination maps to a string its screen displays. getValue throws if an
        // AppDestinations entry has no mapping, so a new destination fails this test until it is
        // added here.
        val shown = mapOf(
            AppDestinations.HOME to R.string.home_welcome,
            AppDestinations.PROJECTS to R.string.project_management,
            AppDestinations.STATS to R.string.stats_by_time,
            AppDestinations.BACKUP to R.string.backup_title,
        )
        // Screenshots go to target/screens relative to the test working directory; mkdirs does
        // nothing if the directory already exists.
        val dir = File("target/screens").apply { mkdirs() }
        AppDestinations.entries.forEach { destination ->
            rule.onNodeWithText(rule.activity.getString(destination.labelRes)).assertIsDisplayed().performClick()
            rule.waitForIdle()
            rule.onNodeWithText(rule.activity.getString(shown.getValue(destination))).assertIsDisplayed()
            // captureToImage() does not finish under Robolectric: draw the decor view instead.
            val view = rule.activity.window.decorView
            // The bitmap takes the decor view's laid-out size. The view is drawn on the UI thread
            // because views must be drawn there.
            val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            rule.runOnUiThread { view.draw(Canvas(shot)) }
            val file = File(dir, "${destination.name}.png")
            file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // A non-empty file only shows that compress wrote output, not what the image contains.
            assertTrue(file.length() > 0)
        }
    }
}
