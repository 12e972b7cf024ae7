package ru.norvator.app

import androidx.compose.runtime.Composable
import ru.norvator.app.core.NorvaTorWallpaperScope
import ru.norvator.app.ui.NorvaTorApp
import ru.norvator.app.ui.NorvaTorWallpaperLayer

// Shared composable content used by MainActivity: the app UI inside the app wallpaper layer.
internal object ComposableSingletonsMainActivity {
    var lambda_1: @Composable () -> Unit = {
        NorvaTorApp()
    }

    /**
     * lambda_1 is read each time this runs, so reassigning it changes the content shown inside the
     * wallpaper layer.
     */
    var lambda_2: @Composable () -> Unit = {
        NorvaTorWallpaperLayer(
            NorvaTorWallpaperScope.App,
            content = lambda_1
        )
    }
}
