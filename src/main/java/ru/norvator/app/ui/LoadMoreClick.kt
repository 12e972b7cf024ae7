/*
 * Holds a session, the API and the Compose state holders for an inbox list, and on each call hands
 * all of them to loadInbox with append set to true.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.NorvaTorMessage
import ru.norvator.app.core.NorvaTorSessionStore
import ru.norvator.app.core.NorvaTorUser

/**
 * Implementing () -> Unit lets an instance be passed straight to onClick with no wrapping lambda.
 */
internal class LoadMoreClick(
    private val token: String?,
    private val sessions: NorvaTorSessionStore,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val api: NorvaTorApi,
    private val messages: MutableState<List<NorvaTorMessage>>,
    private val user: NorvaTorUser,
    private val hasMore: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Only append is fixed here; every other argument is passed through unchanged from the
        // constructor.
        loadInbox(
            token = token,
            sessions = sessions,
            scope = scope,
            loading = loading,
            error = error,
            api = api,
            messages = messages,
            user = user,
            hasMore = hasMore,
            append = true,
        )
    }
}
