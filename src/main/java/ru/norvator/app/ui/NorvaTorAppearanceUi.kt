/*
 * Provides the app's appearance layer in Compose: the root builds one appearance store per owner,
 * syncs it with the server when that owner is the signed-in user, and feeds its preferences into
 * DiscoruTheme. The store travels down through a composition local. The wallpaper layer, the
 * settings dialog and the color controls read that store and write back to it. The wallpaper layer
 * also republishes the style tokens with a flag telling nested content whether a wallpaper lies
 * behind it. The dialog edits preferences through the store, including a photo import started from
 * the system document picker, and each color row opens an RGB picker or resets to the default.
 */
package ru.norvator.app.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import ru.norvator.app.core.NorvaTorRgbColor
import ru.norvator.app.core.NorvaTorSessionStore
import ru.norvator.app.core.NorvaTorWallpaperScope
import ru.norvator.app.ui.theme.LocalNorvaTorStyleTokens
import ru.norvator.app.ui.theme.DiscoruTheme
import ru.norvator.app.ui.theme.norvaTorControlShape

/**
 * Defaults to null outside NorvaTorAppearanceRoot, so the wallpaper layer then finds no device
 * wallpaper, and the dialog creates a store of its own.
 */
val LocalNorvaTorAppearanceStore = staticCompositionLocalOf<NorvaTorAppearanceStore?> { null }

@Composable
fun NorvaTorAppearanceRoot(
    ownerId: String? = null,
    content: @Composable () -> Unit
) {
    val context = LocalContext.current.applicationContext
    val sessionStore = remember(context) { NorvaTorSessionStore(context) }
    // A token is read only when the session's stored user id equals ownerId; for any other owner,
    // or a null ownerId, activeToken stays null and no sync runs.
    val activeToken = ownerId?.takeIf { sessionStore.readUserId() == it }
        ?.let { sessionStore.readToken() }
    val systemDark = isSystemInDarkTheme()
    // Keying on ownerId throws away the remembered store and its effects whenever the owner
    // changes, so a new store is created and bound to the new owner rather than reusing the
    // previous owner's preferences.
    key(context, ownerId) {
        val store = remember {
            NorvaTorAppearanceStore(context).also { it.bindOwner(ownerId) }
        }
        // The effect restarts on any key change, so switching the system dark mode reruns the sync
        // with the new systemDark value; it does nothing unless both ownerId and activeToken are
        // non-blank.
        LaunchedEffect(store, ownerId, activeToken, systemDark) {
            if (!ownerId.isNullOrBlank() && !activeToken.isNullOrBlank()) {
                NorvaTorAppearanceSync(
                    context = context,
                    ownerId = ownerId,
                    token = activeToken,
                    store = store,
                    systemDark = systemDark
                ).run()
            }
        }
        // Each emission of the store's preferences recomposes the theme, so edits made in the
        // dialog take effect at once.
        val preferences by store.preferences.collectAsState()
        CompositionLocalProvider(LocalNorvaTorAppearanceStore provides store) {
            DiscoruTheme(
                appearance = preferences,
                content = content
            )
        }
    }
}

@Composable
fun NorvaTorWallpaperLayer(
    scope: NorvaTorWallpaperScope = NorvaTorWallpaperScope.Chat,
    serverWallpaperModel: Any? = null,
    content: @Composable () -> Unit
) {
    val base = LocalNorvaTorStyleTokens.current
    val store = LocalNorvaTorAppearanceStore.current
    val preferences = base.preferences
    // Recomputed only when the store or preferences change; null when no store is provided.
    val deviceWallpaper = remember(store, preferences) {
        store?.wallpaperModel(base.preferences)
    }
    // Priority order: a server wallpaper wins, but only in Chat scope; next the device wallpaper,
    // when its configured scope equals this layer's scope; otherwise none. Example: scope Chat, no
    // server model, preferences scope App gives null here.
    val wallpaper = when {
        scope == NorvaTorWallpaperScope.Chat && serverWallpaperModel != null -> serverWallpaperModel
        base.preferences.wallpaperScope == scope -> deviceWallpaper
        else -> null
    }
    // A chat layer under an app-wide wallpaper stays transparent so the outer wallpaper shows through
    val appWallpaper = scope == NorvaTorWallpaperScope.Chat &&
        base.preferences.wallpaperScope == NorvaTorWallpaperScope.App && deviceWallpaper != null
    Box(
        Modifier
            .fillMaxSize()
            .clip(RectangleShape)
            .background(
                if (appWallpaper && wallpaper == null) Color.Transparent else base.palette.canvas
            )
            .testTag("appearance-wallpaper-${scope.id}")
    ) {
        if (wallpaper != null) {
            AsyncImage(
                model = wallpaper,
                contentDescription = null,
                modifier = Modifier
                    .matchParentSize()
                    .graphicsLayer {
                        // Scaling happens in the graphics layer and does not change layout, so the
                        // clip(RectangleShape) on the Box keeps an enlarged image inside the
                        // layer's bounds.
                        scaleX = base.preferences.wallpaperScale
                        scaleY = base.preferences.wallpaperScale
                    }
                    .blur(base.preferences.wallpaperBlur.dp),
                contentScale = ContentScale.Crop
            )
            // A veil over the image: black in dark mode, white in light mode, with alpha
            // wallpaperDim; a dim of 0.3 lays a 30% black veil over the image in dark mode.
            Box(
                Modifier
                    .matchParentSize()
                    .background((if (base.dark) Color.Black else Color.White).copy(alpha = base.preferences.wallpaperDim))
            )
        }
        // hasWallpaper is also true for a transparent chat layer over an app-wide wallpaper, so
        // nested content knows an image lies behind it even though this layer draws none.
        CompositionLocalProvider(
            LocalNorvaTorStyleTokens provides base.copy(photoOverride = wallpaper != null || appWallpaper)
        ) {
            content()
        }
    }
}

/**
 * Only the Russian language picks the Russian string; every other language gets the English one.
 */
@Composable
fun appearanceText(russian: String, english: String): String =
    if (LocalNorvaTorLocalizer.current.language == AppLanguage.Russian) russian else english

@Composable
fun NorvaTorAppearanceDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current.applicationContext
    // Always created, but used only when no host store is provided; bindOwner is never called on
    // it.
    val fallbackStore = remember(context) { NorvaTorAppearanceStore(context) }
    val hostStore = LocalNorvaTorAppearanceStore.current
    val store = hostStore ?: fallbackStore
    val preferences by store.preferences.collectAsState()
    val scope = rememberCoroutineScope()
    val importing = remember { mutableStateOf(false) }
    val importError = remember { mutableStateOf(false) }
    // Picking nothing gives a null uri and leaves both flags untouched.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri != null) {
            scope.launch {
                // importing is set while the photo is copied; importError tells whether it failed.
                importPickedWallpaper(store, uri, importing, importError)
            }
        }
    }
    BackHandler(onBack = onDismiss)
    // With the platform default width turned off and a Surface that fills the window, the dialog
    // covers the whole screen.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = LocalNorvaTorStyleTokens.current.palette.canvas
        ) {
            NorvaTorAppearanceDialogContent(
                onDismiss = onDismiss,
                store = store,
                value = preferences,
                importing = importing,
                picker = picker,
                invalidImport = importError.value,
                scope = scope
            )
        }
    }
}

/**
 * The row Surface and the RadioButton both call onClick, so a tap anywhere selects the option; a
 * selected row gets primaryContainer and a check icon.
 */
@Composable
fun AppearanceOption(
    tag: String,
    selected: Boolean,
    label: String,
    onClick: () -> Unit
) {
    Surface(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .testTag(tag),
        shape = norvaTorControlShape(),
        color = if (selected) {
            MaterialTheme.colorScheme.primaryContainer
        } else {
            MaterialTheme.colorScheme.surface
        }
    ) {
        Row(
            Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            RadioButton(selected = selected, onClick = onClick)
            Text(
                label,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface
            )
            if (selected) {
                Icon(
                    imageVector = Icons.Rounded.Check,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(18.dp)
                )
            }
        }
    }
}

/**
 * value is the stored hex, with null meaning the default color; effective is the color actually in
 * use, shown in the swatch and used to seed the picker.
 */
@Composable
fun AppearanceColorControl(
    tag: String,
    label: String,
    value: String?,
    effective: Color,
    onChange: (String?) -> Unit
) {
    // Keyed by tag, so each control keeps its own open state, and an open picker survives
    // recreation.
    var editing by rememberSaveable(tag) { mutableStateOf(false) }
    val tokens = LocalNorvaTorStyleTokens.current
    // Alpha is forced to 1 so the reset button stays opaque; text turns black when the canvas
    // luminance exceeds 0.179 and white otherwise, e.g. white canvas luminance 1.0 gives black
    // text.
    val resetContainer = tokens.palette.canvas.copy(alpha = 1f)
    val resetContent = if (resetContainer.luminance() > 0.179f) {
        Color.Black
    } else {
        Color.White
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Surface(
            onClick = { editing = true },
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 64.dp)
                .testTag("appearance-color-$tag"),
            shape = norvaTorControlShape(),
            color = MaterialTheme.colorScheme.surface
        ) {
            Row(
                Modifier.padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    Modifier
                        .size(32.dp)
                        .clip(norvaTorControlShape(8.dp))
                        .background(effective)
                        .border(
                            1.dp,
                            MaterialTheme.colorScheme.outline,
                            norvaTorControlShape(8.dp)
                        )
                )
                Column(Modifier.weight(1f)) {
                    Text(label, style = MaterialTheme.typography.bodyLarge)
                    Text(
                        value ?: appearanceText(
                            russian = "Стандартный вариант",
                            english = "Default"
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Icon(
                    Icons.Rounded.Palette,
                    contentDescription = appearanceText(
                        russian = "Указать цвет RGB",
                        english = "Choose RGB color"
                    ),
                    modifier = Modifier.size(22.dp)
                )
            }
        }
        // Reset sends null to return to the default; it is disabled while value is already null,
        // and its text then drops to 38% alpha.
        TextButton(
            onClick = { onChange(null) },
            modifier = Modifier
                .heightIn(min = 48.dp)
                .testTag("appearance-color-$tag-reset"),
            enabled = value != null,
            colors = ButtonDefaults.textButtonColors(
                containerColor = resetContainer,
                contentColor = resetContent,
                disabledContainerColor = resetContainer,
                disabledContentColor = resetContent.copy(alpha = 0.38f)
            )
        ) {
            Text(appearanceText(russian = "Сбросить", english = "Reset"))
        }
    }
    if (editing) {
        // Starts from the stored hex; if that is null or fromHex rejects it, each channel of the
        // effective color is scaled to 0..255, e.g. red 0.5 gives 127.5, which rounds to 128.
        val initial = NorvaTorRgbColor.fromHex(value) ?: NorvaTorRgbColor(
            red = (effective.red * 255).roundToInt().coerceIn(0, 255),
            green = (effective.green * 255).roundToInt().coerceIn(0, 255),
            blue = (effective.blue * 255).roundToInt().coerceIn(0, 255)
        )
        // Confirm writes the chosen hex and closes; dismiss only closes, leaving value unchanged.
        NorvaTorRgbColorPicker(
            label = label,
            initialColor = initial,
            onDismiss = { editing = false },
            onSave = { chosen ->
                onChange(chosen.hex)
                editing = false
            }
        )
    }
}
