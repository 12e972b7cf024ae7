/*
 * Zero-argument callback that starts an update check in a coroutine, handing refreshUpdateState
 * the context plus the message and manifest MutableStates it holds.
 */
package ru.norvator.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.norvator.app.updates.UpdateManifest

private class UpdateCheckAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val updateMessage: MutableState<String>,
    private val updateManifest: MutableState<UpdateManifest?>
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once; the refresh runs later inside the given scope and is cancelled
        // along with it.
        scope.launch {
            refreshUpdateState(context, updateMessage, updateManifest)
        }
    }
}
