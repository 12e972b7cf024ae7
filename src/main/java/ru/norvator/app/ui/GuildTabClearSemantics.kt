/*
 * Holds an empty semantics block that sets no properties when applied.
 */
package ru.norvator.app.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

private val GuildTabClearSemantics: SemanticsPropertyReceiver.() -> Unit = {}
