/*
 * Builds a callback that asks for the opposite of the expanded value it captured when built.
 */
package ru.norvator.app.ui

internal fun expandToggleAction(
    onExpandedChange: (Boolean) -> Unit,
    expanded: Boolean,
): () -> Unit = { onExpandedChange(!expanded) }
