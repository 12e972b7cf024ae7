/*
 * Lays out a column of actions for one message: a pin toggle always, then either delete for the
 * current user's own message or report for someone else's, shown only when onReport is non-null.
 * Pin and delete run their callback and then onDismiss, while report calls only onReport.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import ru.norvator.app.core.NorvaTorMessage

@Composable
internal fun MessageActionsSheetContent(
    message: NorvaTorMessage,
    currentUserId: String,
    onPin: () -> Unit,
    onDelete: () -> Unit,
    onReport: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The label flips on message.pinned, and the wrapped lambda is remembered keyed on both
        // callbacks, so it is rebuilt only when one of them changes.
        SheetAction(
            label = l10n(if (message.pinned) "Открепить" else "Закрепить"),
            icon = Icons.Rounded.PushPin,
            onClick = remember(onPin, onDismiss) { { onPin(); onDismiss() } },
        )
        // Ownership picks the branch, so a non-null onReport is ignored on the user's own
        // messages.
        if (message.isMine(currentUserId)) {
            SheetAction(
                label = l10n("Удалить"),
                icon = Icons.Rounded.Delete,
                destructive = true,
                onClick = remember(onDelete, onDismiss) { { onDelete(); onDismiss() } },
            )
        } else if (onReport != null) {
            SheetAction(
                label = l10n("Пожаловаться"),
                icon = Icons.Rounded.Info,
                onClick = onReport,
            )
        }
    }
}
