/*
 * Shows the message list in a dialog and reports taps back by message id through callbacks. It
 * changes no data itself, so read marks and deletions appear only once the caller passes an
 * updated messages list. The list scrolls inside the dialog's text slot, and the only button
 * closes the dialog.
 */
package com.tormerix.sja.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tormerix.sja.R
import com.tormerix.sja.data.model.Message
import com.tormerix.sja.ui.components.formatDateTime
import com.tormerix.sja.ui.theme.textSecondary

/**
 * 消息列表：标题（未读加粗）、内容与时间；点一条标为已读，删除按钮删掉它。
 */
@Composable
internal fun MessagesDialog(
    messages: List<Message>,
    onRead: (Long) -> Unit,
    onDelete: (Long) -> Unit,
    onDismiss: () -> Unit
) {
    // Back, an outside tap and the cancel button all call the same onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.home_notifications)) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // Every message is composed at once in a scrolling Column, not a lazy list. An
                // empty list leaves just the title and the button.
                messages.forEach { message ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onRead(message.id) }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The text column takes the width left after the delete button, so long
                        // titles wrap instead of pushing the button out.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = message.title,
                                fontWeight = if (message.isRead) FontWeight.Normal else FontWeight.Bold
                            )
                            // Blank content is skipped, so a title-only message has no empty line.
                            if (message.content.isNotBlank()) {
                                Text(text = message.content, style = MaterialTheme.typography.bodyMedium)
                            }
                            Text(
                                text = message.createdAt.formatDateTime(),
                                color = textSecondary,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // The delete button is its own click target inside the clickable row, so a
                        // tap here calls onDelete and not onRead.
                        IconButton(onClick = { onDelete(message.id) }) {
                            Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.home_delete))
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.home_cancel)) }
        }
    )
}
