/*
 * Draws two tabs, create backup and restore backup, that both read and write one shared
 * MutableIntState holding the selected index, so a click on either tab switches which tab is
 * marked selected.
 */
package com.tormerix.sja.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The caller owns selectedTab, so it can read the same index to pick which content to show.
 */
internal class BackupTabs (private val selectedTab: MutableIntState) {
    @Composable
    operator fun invoke(){
        // Index 0 is this tab; any value other than 0 or 1 leaves both tabs unselected.
        Tab(selected = selectedTab.intValue == 0, onClick = { selectedTab.intValue = 0 }, text = {
            Text("创建备份", modifier = Modifier.padding(12.dp), fontWeight = FontWeight.Bold)
        })
        Tab(selected = selectedTab.intValue == 1, onClick = { selectedTab.intValue = 1 }, text = {
            Text("恢复备份", modifier = Modifier.padding(12.dp), fontWeight = FontWeight.Bold)
        })
    }
}
