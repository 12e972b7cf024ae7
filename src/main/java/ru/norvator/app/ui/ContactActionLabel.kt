/*
 * Shows a contact action label within a row, passing it through tr.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.ContactActionLabel(label: String) {
    Text(tr(label))
}
