/*
 * Loads one page of the explorer panel for a channel and writes it into the view model's UI state.
 * Members come from the guild member list or, when there is no guild, from the channel recipients
 * plus the current user. Pins come from the pinned-messages call with a before cursor, and the
 * other sections go through message search. After each network call the valid callback is checked,
 * so a result for a superseded request, session or token is dropped instead of written. Authors
 * and members are merged into the known users before the state update.
 */
package ru.norvator.app.ui

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import ru.norvator.app.core.NorvaTorChannel
import ru.norvator.app.core.NorvaTorChannelRecipient
import ru.norvator.app.core.NorvaTorGuildMember
import ru.norvator.app.core.NorvaTorUser
import kotlin.coroutines.cancellation.CancellationException

/** A conversation's recipient as a user, for where only its name and avatar are known. */
internal fun NorvaTorChannelRecipient.asUser() = NorvaTorUser(id, name, "0", null, avatarUrl, null, null, null, null)

internal suspend fun NorvaTorViewModel.loadExplorerPage(
    current: NorvaTorExplorerState,
    channel: NorvaTorChannel,
    u: NorvaTorUiState,
    token: String,
    append: Boolean,
    request: Long,
    session: Long,
    page: Int,
    // Tells whether this load still belongs to the active request, session and token.
    valid: (request: Long, session: Long, token: String) -> Boolean,
) {
    try {
        when (val section = current.section) {
            NorvaTorExplorerSection.Members -> {
                // Without a guildId, each recipient is resolved through knownUsers where possible
                // and the current user is appended. distinctBy keeps the first entry per user id,
                // so a recipient entry wins over the current-user one.
                val out = channel.guildId?.let { api.fetchGuildMembers(token, it) }
                    ?: channel.recipients.map { recipient ->
                        val user = u.knownUsers[recipient.id] ?: recipient.asUser()
                        NorvaTorGuildMember(user, null)
                    }.plus(listOfNotNull(u.currentUser?.let { NorvaTorGuildMember(it, null) })).distinctBy { it.user.id }
                val sorted = out.sortedWith(NorvaTorViewModelLoadExplorerComparator())
                if (!valid(request, session, token)) return
                mergeKnownUsers(sorted.map { it.user })
                _uiState.update {
                    it.copy(
                        explorer = it.explorer.copy(
                            loading = false,
                            members = sorted,
                            hasMore = false,
                            total = sorted.size,
                        ),
                    )
                }
                return
            }
            NorvaTorExplorerSection.Pins -> {
                // The before cursor is sent only when appending, so a fresh load starts from the
                // first page of pins.
                val pinsPage = api.fetchPinnedMessages(token, channel.id, u.currentUser?.id, current.before.takeIf { append })
                if (!valid(request, session, token)) return
                mergeKnownUsers(pinsPage.messages.map { it.author })
                _uiState.update {
                    val merged = (if (append) it.explorer.messages else emptyList())
                        .plus(pinsPage.messages)
                        .distinctBy { m -> m.id }
                    // hasMore needs both the server flag and a non-blank cursor, because the next
                    // pins page can only be requested with a cursor.
                    it.copy(
                        explorer = it.explorer.copy(
                            loading = false,
                            messages = merged,
                            total = merged.size,
                            page = page,
                            hasMore = pinsPage.hasMore && !pinsPage.before.isNullOrBlank(),
                            before = pinsPage.before,
                        ),
                    )
                }
                return
            }
            else -> Unit
        }

        // Media filters by the state's mediaKind. Sections other than Media, Files and Links
        // search with a null kind.
        val kind = when (current.section) {
            NorvaTorExplorerSection.Media -> current.mediaKind
            NorvaTorExplorerSection.Files -> "file"
            NorvaTorExplorerSection.Links -> "link"
            else -> null
        }
        // While the server reports indexing, the search is retried up to 8 times, 1.5 s apart, and
        // return@repeat moves on to the next attempt. On attempt 7 loading is cleared and the
        // function returns with indexing still true.
        repeat(8) { attempt ->
            val result = api.searchMessages(
                token,
                channel.id,
                channel.guildId.takeIf { current.wholeGuild },
                current.query,
                kind,
                page,
                u.currentUser?.id,
            )
            if (!valid(request, session, token)) return
            if (result.indexing) {
                _uiState.update { it.copy(explorer = it.explorer.copy(loading = attempt < 7, indexing = true)) }
                if (attempt == 7) return
                delay(1_500)
                return@repeat
            }
            mergeKnownUsers(result.messages.map { it.author })
            // With page 2, pageSize 25 and total 60, 50 < 60 leaves more to load. At page 3, 75 ≥
            // 60 ends paging.
            _uiState.update {
                it.copy(
                    explorer = it.explorer.copy(
                        loading = false,
                        indexing = false,
                        messages = ((if (append) it.explorer.messages else emptyList()) + result.messages).distinctBy { m -> m.id },
                        total = result.total,
                        page = result.page,
                        hasMore = result.page * result.pageSize < result.total,
                    ),
                )
            }
            return
        }
    } catch (throwable: Exception) {
        // Cancellation is rethrown so the coroutine still stops instead of showing an error.
        if (throwable is CancellationException) throw throwable
        if (!valid(request, session, token)) return
        _uiState.update { it.copy(explorer = it.explorer.copy(loading = false, indexing = false, error = throwable.userFacingMessage())) }
    }
}
