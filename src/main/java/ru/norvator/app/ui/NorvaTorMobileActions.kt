package ru.norvator.app.ui

import androidx.compose.runtime.staticCompositionLocalOf
import ru.norvator.app.core.NorvaTorChannelRecipient

/**
 * Actions of the mobile screens that reach the view model; NorvaTorApp provides them.
 */
class NorvaTorMobileActions(
    val requestPasswordReset: () -> Unit,
    val clearChannelError: () -> Unit = {},
    val openProfile: (NorvaTorChannelRecipient) -> Unit = {},
    val createServer: (String) -> Unit = {},
    val joinServer: (String) -> Unit = {},
    val createGroup: () -> Unit = {},
)

val LocalNorvaTorMobileActions = staticCompositionLocalOf { NorvaTorMobileActions(requestPasswordReset = {}) }
