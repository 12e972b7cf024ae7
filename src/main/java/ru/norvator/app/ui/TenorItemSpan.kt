/*
 * Adapts a per-GIF span function to the index-based form a lazy grid calls. The grid's span scope
 * is passed through unchanged.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import ru.norvator.app.core.NorvaTorTenorGif

internal class TenorItemSpan(
    private val span: (LazyGridItemSpanScope, NorvaTorTenorGif) -> GridItemSpan,
    private val items: List<NorvaTorTenorGif>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, it: Int): GridItemSpan {
        // An index outside items throws.
        return span(scope, items[it])
    }
}
