/*
 * Callback that inverts the shared chrome-visibility flag, so each call switches it between shown
 * and hidden.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState

private class ChromeVisibilityToggle(
    private val chromeVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        chromeVisible.value = !chromeVisible.value
    }
}
