/*
 * Renders one lazy-list row per permission label, skipping a fixed set of bits, and lets the user
 * cycle each bit through three states held in two shared BigInteger masks, deny and allow.
 * Clicking a row rewrites both masks through the caller's MutableState holders, so the row's
 * status text recomposes to match. Rows cannot be clicked while busy or when snapshot.can(bit) is
 * false.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.math.BigInteger
import ru.norvator.app.core.NorvaTorGuildAdminSnapshot
import ru.norvator.app.core.norvaTorGuildPermissionLabels

private class PermissionListContent(
    private val busy: Boolean,
    private val snapshot: NorvaTorGuildAdminSnapshot,
    private val denyState: MutableState<BigInteger>,
    private val allowState: MutableState<BigInteger>,
) : (LazyListScope) -> Unit {
    override fun invoke(LazyColumn: LazyListScope) {
        // Permission bits that are not offered in this editor
        val rows = norvaTorGuildPermissionLabels.filterNot { (bit, _) ->
            bit in listOf(1, 2, 3, 5, 7, 26, 27, 40)
        }
        // Keying by bit rather than by index ties each row's identity to its permission.
        LazyColumn.items(rows.size, key = { idx -> rows[idx].first }) { idx ->
            val (bit, label) = rows[idx]
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        enabled = !busy && snapshot.can(bit),
                    ) {
                        // Cycle: deny -> inherit -> allow -> deny
                        val d = denyState.value
                        val a = allowState.value
                        // Each branch writes both masks, so the clicked bit ends up in at most one
                        // of them. For example, with bit 4 in deny, one click clears it to
                        // inherit, the next sets it in allow, and the next moves it to deny.
                        when {
                            d.testBit(bit) -> {
                                allowState.value = allowState.value.clearBit(bit)
                                denyState.value = denyState.value.clearBit(bit)
                            }
                            a.testBit(bit) -> {
                                allowState.value = allowState.value.clearBit(bit)
                                denyState.value = denyState.value.setBit(bit)
                            }
                            else -> {
                                allowState.value = allowState.value.setBit(bit)
                                denyState.value = denyState.value.clearBit(bit)
                            }
                        }
                    }
                    .padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(label, Modifier.weight(1f))
                // Reading the masks here subscribes the row to their changes. Deny is checked
                // first, so it wins if a bit is in both masks.
                val d = denyState.value
                val a = allowState.value
                Text(
                    l10n(
                        when {
                            d.testBit(bit) -> "Не разрешать"
                            a.testBit(bit) -> "Позволять"
                            else -> "Следовать общему правилу"
                        },
                    ),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}
