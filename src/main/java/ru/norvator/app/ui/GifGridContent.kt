/*
 * Shows a fixed-height picker area that holds a loading message, an error, an empty-state text or
 * a two-column grid of GIF tiles, chosen in that order. The caller owns the list and the flags,
 * passes in a shared Coil ImageLoader and receives taps through onSelectGif. Each tile loads the
 * first non-blank of three URLs and lays the title over a dark gradient.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import ru.norvator.app.core.NorvaTorTenorGif
import ru.norvator.app.ui.theme.mobileMuted
import ru.norvator.app.ui.theme.mobileSurface

/**
 * Keeps no state of its own, so the grid appears only once the caller sets loading to false and
 * error to null; the grid's scroll position is lost whenever another branch replaces it.
 */
@Composable
internal fun GifGridPanel(
    gifs: List<NorvaTorTenorGif>,
    loading: Boolean,
    error: String?,
    emptyText: String,
    onSelectGif: (NorvaTorTenorGif) -> Unit,
    imageLoader: ImageLoader,
) {
    // The fixed 272 dp height keeps the panel the same size in every state, so the layout around
    // it does not jump.
    Box(
        Modifier
            .fillMaxWidth()
            .height(272.dp),
    ) {
        // Branches are tested top to bottom: loading = true with a non-null error still shows only
        // the loading text.
        when {
            loading -> Text("Загрузка…", Modifier.align(Alignment.Center), color = mobileMuted)
            error != null -> Text(error, Modifier.align(Alignment.Center), color = Color(0xFFDC2626), style = MaterialTheme.typography.labelSmall)
            gifs.isEmpty() -> Text(emptyText, Modifier.align(Alignment.Center), color = mobileMuted)
            else -> LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(bottom = 8.dp),
            ) {
                // Keys come from gif.id, so ids must be unique in the list, because Compose
                // rejects a repeated key.
                items(items = gifs, key = { it.id }) { gif ->
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(150.dp)
                            .clip(RoundedCornerShape(15.dp))
                            .background(mobileSurface)
                            .clickable { onSelectGif(gif) },
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // ifBlank also skips whitespace-only strings: with proxySrc = "" and src =
                        // " ", the model is gif.url.
                        AsyncImage(
                            // Proxied preview first, then the original source, then the page URL.
                            model = gif.proxySrc.ifBlank { gif.src.ifBlank { gif.url } },
                            contentDescription = gif.title,
                            imageLoader = imageLoader,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxSize(),
                        )
                        // White caption on a transparent-to-78%-black gradient; the 20 dp top
                        // padding lets the fade begin above the text, and a blank title shows
                        // "GIF".
                        Text(
                            gif.title.ifBlank { "GIF" },
                            Modifier
                                .align(Alignment.BottomStart)
                                .fillMaxWidth()
                                .background(
                                    Brush.verticalGradient(
                                        listOf(Color.Transparent, Color.Black.copy(alpha = 0.78f)),
                                    ),
                                )
                                .padding(start = 10.dp, top = 20.dp, end = 10.dp, bottom = 8.dp),
                            color = Color.White,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}
