/*
 * Builds the app's top-level shell: a Scaffold whose bottom bar has one item per AppDestinations
 * entry and whose body shows the screen for the selected entry. The selection lives in a single
 * saveable state value. Tapping an item writes that value, which both moves the highlight and
 * swaps the body.
 */
package com.tormerix.sja

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.tormerix.sja.ui.screens.BackupScreen
import com.tormerix.sja.ui.screens.HomeScreen
import com.tormerix.sja.ui.screens.ProjectsScreen
import com.tormerix.sja.ui.screens.StatsScreen

/**
 * 应用主框架：底部导航栏列出 AppDestinations，内容区显示所选页面。
 */
@Composable
fun SjaApp() {
    // rememberSaveable keeps the chosen tab across configuration changes; the app starts on HOME.
    var current by rememberSaveable { mutableStateOf(AppDestinations.HOME) }
    Scaffold(
        bottomBar = {
            NavigationBar {
                // Bar order follows the declaration order of AppDestinations.entries.
                AppDestinations.entries.forEach { destination ->
                    val label = stringResource(destination.labelRes)
                    NavigationBarItem(
                        selected = destination == current,
                        onClick = { current = destination },
                        icon = { Icon(destination.icon, contentDescription = null) },
                        label = { Text(label) }
                    )
                }
            }
        }
    ) { innerPadding ->
        val modifier = Modifier.padding(innerPadding)
        // Every destination needs a branch here. Each screen receives the Scaffold padding so that
        // it is not drawn under the bar.
        when (current) {
            AppDestinations.HOME -> HomeScreen(modifier)
            AppDestinations.PROJECTS -> ProjectsScreen(modifier)
            AppDestinations.STATS -> StatsScreen(modifier)
            AppDestinations.BACKUP -> BackupScreen(modifier)
        }
    }
}
