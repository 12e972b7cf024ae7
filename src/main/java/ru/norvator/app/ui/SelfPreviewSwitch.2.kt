package ru.norvator.app.ui

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable

@Composable
internal fun SelfPreviewSwitch(showSelfPreview: Boolean, onToggleSelfPreview: () -> Unit) {
    // The new checked value is ignored, and onToggleSelfPreview flips the state.
    Switch(checked = showSelfPreview, onCheckedChange = { onToggleSelfPreview() })
}
