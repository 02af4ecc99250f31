/*
 * Sets the activity's Compose content to SjaApp wrapped in SjaTheme, after enabling edge-to-edge
 * drawing.
 */
package com.tormerix.sja

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.tormerix.sja.ui.theme.SjaTheme

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent so the window lays out content behind the system bars.
        enableEdgeToEdge()
        setContent {
            SjaTheme {
                SjaApp()
            }
        }
    }
}
