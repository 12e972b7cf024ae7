/*
 * Shows a text button inside a lazy list item that loads another page of inbox messages when
 * tapped. The click is handled by a LoadMoreClick built from the same shared state holders, which
 * the caller also owns. The button is disabled whenever the shared loading flag is true.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.norvator.app.core.NorvaTorApi
import ru.norvator.app.core.NorvaTorMessage
import ru.norvator.app.core.NorvaTorSessionStore
import ru.norvator.app.core.NorvaTorUser

@Composable
internal fun LazyItemScope.LoadMoreButton(
    loading: MutableState<Boolean>,
    token: String?,
    sessions: NorvaTorSessionStore,
    scope: CoroutineScope,
    error: MutableState<String?>,
    api: NorvaTorApi,
    messages: MutableState<List<NorvaTorMessage>>,
    user: NorvaTorUser,
    hasMore: MutableState<Boolean>,
    content: @Composable RowScope.() -> Unit,
) {
    // The token is captured by value when the handler is built, so a tap uses the token from the
    // latest composition. The state holders are passed by reference, so any updates reach the
    // caller's state.
    TextButton(
        onClick =
            LoadMoreClick(
                token = token,
                sessions = sessions,
                scope = scope,
                loading = loading,
                error = error,
                api = api,
                messages = messages,
                user = user,
                hasMore = hasMore,
            ),
        enabled = !loading.value,
        content = content,
    )
}
