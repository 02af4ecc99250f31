/*
 * Shared colour constants for the theme, the status indicators and secondary text.
 */
package com.tormerix.sja.ui.theme

import androidx.compose.ui.graphics.Color

val primaryBlue = Color(0xFF1E6FD9)
val statusActive = Color(0xFF2E9D4F)
val statusPaused = Color(0xFFE59400)
val statusArchived = Color(0xFF8A8F98)
val textSecondary = Color(0xFF6B7280)
