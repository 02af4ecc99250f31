/*
 * Lists the app's top-level navigation destinations, each pairing a string resource id for its
 * label with a Material icon vector.
 */
package com.tormerix.sja

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Save
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order fixes each entry's ordinal and the order in which entries() and values()
 * return them.
 */
enum class AppDestinations(
    val labelRes: Int,
    val icon: ImageVector,
) {
    HOME(R.string.nav_home, Icons.Default.Home),
    PROJECTS(R.string.nav_projects, Icons.Default.Apps),
    STATS(R.string.nav_stats, Icons.Default.BarChart),
    BACKUP(R.string.nav_backup, Icons.Default.Save),
}
