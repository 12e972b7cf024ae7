/*
 * Shows the sticker picker in the same fixed-height box as the GIF panel: loading text, an error,
 * the caller's empty text, or a four-column grid of square sticker cells. The caller supplies the
 * list, the flags and a shared Coil ImageLoader, and gets taps through onSelectSticker. Stickers
 * fit four to a row in smaller cells, so the gaps and corner radius are tighter than for GIFs.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import ru.norvator.app.core.NorvaTorGuildSticker
import ru.norvator.app.ui.theme.mobileMuted
import ru.norvator.app.ui.theme.mobileSurface

/**
 * Keeps no state of its own; the caller switches between loading, error and results by changing
 * loading and error.
 */
@Composable
internal fun StickerPanel(
    stickers: List<NorvaTorGuildSticker>,
    loading: Boolean,
    error: String?,
    emptyText: String,
    onSelectSticker: (NorvaTorGuildSticker) -> Unit,
    imageLoader: ImageLoader,
) {
    // 272 dp matches the GIF panel, so switching between the two pickers keeps the same height.
    Box(
        Modifier
            .fillMaxWidth()
            .height(272.dp),
    ) {
        // Loading wins over error, and error wins over the list, so stale stickers stay hidden
        // while a new load runs.
        when {
            loading -> Text("Загрузка…", Modifier.align(Alignment.Center), color = mobileMuted)
            error != null -> Text(error, Modifier.align(Alignment.Center), color = Color(0xFFDC2626), style = MaterialTheme.typography.labelSmall)
            // An empty list with no error and no loading shows emptyText in the middle of the
            // panel.
            stickers.isEmpty() -> Text(emptyText, Modifier.align(Alignment.Center), color = mobileMuted)
            else -> LazyVerticalGrid(
                columns = GridCells.Fixed(4),
                modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                contentPadding = PaddingValues(bottom = 8.dp),
            ) {
                // Each sticker takes exactly one of the four columns, and ids must be unique
                // because they serve as grid keys. The cells use aspectRatio(1f), so on a 360 dp
                // wide grid each cell is about (360 − 16 − 3·6) / 4 ≈ 81.5 dp square.
                items(
                    items = stickers,
                    key = { it.id },
                    span = { GridItemSpan(1) },
                ) { sticker ->
                    Box(
                        Modifier
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(mobileSurface)
                            .clickable { onSelectSticker(sticker) },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Uses the sticker's url; there is no proxied preview to try first, unlike
                        // GIFs. Crop fills the square cell and trims stickers that are not square.
                        AsyncImage(
                            model = sticker.url,
                            contentDescription = sticker.name,
                            imageLoader = imageLoader,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                }
            }
        }
    }
}
