/*
 * Shows a switch that reflects whether self-preview is visible and toggles it.
 */
package ru.norvator.app.ui

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun SelfPreviewSwitch(showSelfPreview: Boolean, onToggleSelfPreview: () -> Unit) {
    // The new checked value is ignored, so the callback alone sets the state, and the lambda is
    // rebuilt only when that callback changes.
    val onCheckedChange = remember(onToggleSelfPreview) { { _: Boolean -> onToggleSelfPreview() } }
    Switch(checked = showSelfPreview, onCheckedChange = onCheckedChange)
}
