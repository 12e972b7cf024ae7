/*
 * Maps each conversation to its key as a reusable, function-typed selector object.
 */
package ru.norvator.app.ui

internal object ConversationKeySelector : (UnifiedConversation) -> Any {
    override fun invoke(it: UnifiedConversation): Any = it.key
}
