/*
 * Adapts a per-tile span function to the (scope, index) form that a lazy grid calls. The span
 * scope is forwarded, so the tile-level function can still use the scope's members.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class NorvaTorActiveVoiceContentItemSpan(
    private val span: LazyGridItemSpanScope.(VoiceGridTile) -> GridItemSpan,
    private val items: List<VoiceGridTile>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan =
        span(scope, items[i])
}
