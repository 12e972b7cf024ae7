/*
 * Bundles the current user, which messages and contact are busy, any contact error, and the
 * callbacks for relationship changes, reactions, pinning and opening presence or contacts.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorMessage
import ru.norvator.app.core.NorvaTorReaction

data class NorvaTorSocialActions(
    val currentUserId: String?,
    val busyMessages: Set<String>,
    val busyContact: String?,
    val contactError: String?,
    val relationship: (String, String) -> Unit,
    val reaction: (NorvaTorMessage, NorvaTorReaction) -> Unit,
    val pin: (NorvaTorMessage) -> Unit,
    val openPresence: () -> Unit,
    val openContacts: () -> Unit,
)
