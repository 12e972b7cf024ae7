/*
 * Composable access to a shared image loader obtained through the current Android context.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import coil.ImageLoader

@Composable
fun rememberNorvaTorImageLoader(): ImageLoader {
    val context = LocalContext.current
    return NorvaTorImageLoaders.get(context)
}
