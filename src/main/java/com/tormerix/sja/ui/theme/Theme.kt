/*
 * Wraps content in MaterialTheme with a light colour scheme whose only override is primary, set to
 * primaryBlue.
 */
package com.tormerix.sja.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

private val LightColors = lightColorScheme(primary = primaryBlue)

@Composable
fun SjaTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, content = content)
}
