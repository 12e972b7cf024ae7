/*
 * Builds the full-screen appearance settings page as one scrolling column under a fixed
 * back-and-title header. Each control reads its current state from the `value` preferences
 * snapshot. Each control writes through a handler built from `store`, so the page holds no
 * preference state of its own and redraws when the caller passes a new `value`. Wallpaper import
 * is split across three parameters from the caller: `picker` opens the document chooser,
 * `importing` disables the button while a pick is in progress, and `invalidImport` shows the error
 * line. Every interactive node gets a `testTag` so UI tests can find it.
 */
package ru.norvator.app.ui

import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Style
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.norvator.app.core.NorvaTorAppearanceFont
import ru.norvator.app.core.NorvaTorAppearanceMaterial
import ru.norvator.app.core.NorvaTorAppearancePreferences
import ru.norvator.app.core.NorvaTorAppearanceTone
import ru.norvator.app.core.NorvaTorNavigationLayout
import ru.norvator.app.core.NorvaTorWallpaper
import ru.norvator.app.core.NorvaTorWallpaperScope
import ru.norvator.app.ui.theme.LocalNorvaTorStyleTokens
import ru.norvator.app.ui.theme.norvaTorPanelShape
import kotlin.math.roundToInt

/**
 * The caller owns `importing`, `picker`, `invalidImport` and `scope`; this composable only reads
 * `importing` and `invalidImport` and hands `picker` and `scope` to click handlers, so all state
 * changes happen outside it.
 */
@Composable
fun NorvaTorAppearanceDialogContent(
  onDismiss: () -> Unit,
  store: NorvaTorAppearanceStore,
  value: NorvaTorAppearancePreferences,
  importing: MutableState<Boolean>,
  picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
  invalidImport: Boolean,
  scope: CoroutineScope,
) {
  // Status and navigation bar padding keep the header and the last controls out from under the
  // system bars when the page fills the screen.
  Column(
    modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
  ) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
      // The 48 dp size gives the back button a full touch target. Tapping it only calls
      // `onDismiss`; nothing is saved here, because every control writes through `store` as it
      // changes.
      IconButton(onClick = onDismiss, modifier = Modifier.size(48.dp).testTag("appearance-back")) {
        NorvaTorAppearanceBackIcon()
      }
      Text(
        appearanceText("Оформление", "Appearance"),
        modifier = Modifier.weight(1f),
        style = MaterialTheme.typography.titleLarge,
      )
    }
    // `weight(1f)` gives this column all height left below the header, so only the settings scroll
    // while the header stays put. `verticalScroll` comes before `padding`, so the padding scrolls
    // with the content rather than framing the viewport.
    Column(
      modifier = Modifier
        .weight(1f)
        .fillMaxWidth()
        .verticalScroll(rememberScrollState())
        .testTag("appearance-scroll")
        .padding(horizontal = 16.dp, vertical = 12.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      // The classic-style panel is a tagged surface holding only an icon, with no click handler
      // attached here.
      Surface(
        shape = norvaTorPanelShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        modifier = Modifier.fillMaxWidth().testTag("appearance-style-classic"),
      ) {
        NorvaTorAppearanceStyleClassic()
      }
      HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
      Text(appearanceText("Навигация", "Navigation"), style = MaterialTheme.typography.titleMedium)
      // One option per `NorvaTorNavigationLayout` entry. An option is marked selected only when it
      // equals `value.navigation`, so at most one layout shows as chosen.
      NorvaTorNavigationLayout.entries.forEach { layout ->
          AppearanceOption(
            "appearance-layout-${layout.id}",
            value.navigation == layout,
            when (layout) {
              NorvaTorNavigationLayout.Current -> appearanceText("Выбранное расположение", "Current layout")
              NorvaTorNavigationLayout.Sidebar -> appearanceText("Навигация сбоку", "Sidebar")
              NorvaTorNavigationLayout.Top -> appearanceText("Навигация сверху", "Top")
            },
            NorvaTorAppearanceLayoutPick(store, layout),
          )
      }
      Text(appearanceText("Тема", "Theme"), style = MaterialTheme.typography.titleMedium)
      // Same pattern as navigation: the selected flag compares each tone with `value.tone`, and
      // the exhaustive `when` needs a label for every tone.
      NorvaTorAppearanceTone.entries.forEach { tone ->
          AppearanceOption(
            "appearance-tone-${tone.id}",
            value.tone == tone,
            when (tone) {
              NorvaTorAppearanceTone.Dark -> appearanceText("Тёмная тема", "Dark")
              NorvaTorAppearanceTone.Light -> appearanceText("Светлая тема", "Light")
              NorvaTorAppearanceTone.System -> appearanceText("Следовать настройке системы", "System")
            },
            ToneSelected(store, tone),
          )
      }
      Text(appearanceText("Мои цвета", "My colors"), style = MaterialTheme.typography.titleMedium)
      // Each colour control gets both the stored preference (`value`) and the colour the current
      // style tokens resolve (`effective`), read from `LocalNorvaTorStyleTokens` at this point in
      // composition.
      AppearanceColorControl(
        tag = "accent",
        label = appearanceText("Акцентный цвет", "Accent"),
        value = value.accentColor,
        effective = LocalNorvaTorStyleTokens.current.palette.accent,
        onChange = Color1Changed(store),
      )
      AppearanceColorControl(
        tag = "surface",
        label = appearanceText("Цвет панелей", "Panels"),
        value = value.surfaceColor,
        effective = LocalNorvaTorStyleTokens.current.palette.panel,
        onChange = Color2Changed(store),
      )
      AppearanceColorControl(
        tag = "text",
        label = appearanceText("Цвет текста", "Text"),
        value = value.textColor,
        effective = LocalNorvaTorStyleTokens.current.palette.ink,
        onChange = Color3Changed(store),
      )
      AppearanceColorControl(
        tag = "name",
        label = appearanceText("Цвет имён", "Names"),
        value = value.nameColor,
        effective = LocalNorvaTorStyleTokens.current.nameColor ?: LocalNorvaTorStyleTokens.current.palette.ink,
        onChange = Color4Changed(store),
      )
      Text(appearanceText("Шрифт", "Font"), style = MaterialTheme.typography.titleMedium)
      // Font options follow the same rule: one entry per enum value, selected when equal to
      // `value.font`, with an exhaustive label `when`.
      NorvaTorAppearanceFont.entries.forEach { font ->
          AppearanceOption(
            "appearance-font-${font.id}",
            value.font == font,
            when (font) {
              NorvaTorAppearanceFont.Default -> appearanceText("Шрифт интерфейса", "App font")
              NorvaTorAppearanceFont.System -> appearanceText("По настройке системы", "System")
              NorvaTorAppearanceFont.Sans -> appearanceText("Шрифт без засечек", "Sans serif")
              NorvaTorAppearanceFont.Serif -> appearanceText("Шрифт с засечками", "Serif")
              NorvaTorAppearanceFont.Monospace -> appearanceText("Шрифт фиксированной ширины", "Monospace")
            },
            FontSelected(store, font),
          )
      }
      Text(appearanceText("Материал", "Material"), style = MaterialTheme.typography.titleMedium)
      // Material options repeat the enum-driven pattern against `value.material`.
      NorvaTorAppearanceMaterial.entries.forEach { material ->
          AppearanceOption(
            "appearance-material-${material.id}",
            value.material == material,
            when (material) {
              NorvaTorAppearanceMaterial.Original -> appearanceText("Исходная палитра", "Original palette")
              NorvaTorAppearanceMaterial.Metal -> appearanceText("Металлическая палитра", "Metal")
              NorvaTorAppearanceMaterial.Graphite -> appearanceText("Графитовая палитра", "Graphite")
              NorvaTorAppearanceMaterial.Asphalt -> appearanceText("Асфальтовая палитра", "Asphalt")
            },
            SelectMaterialAction(store, material),
          )
      }
      HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
      Text(appearanceText("Фоновая фотография", "Wallpaper"), style = MaterialTheme.typography.titleMedium)
      // The two scope options compare `value.wallpaperScope` with `Chat` and `App`. The `Chat`
      // row's action is built by `ResetWallpaperScopeAction`.
      AppearanceOption(
        "appearance-wallpaper-scope-chat",
        value.wallpaperScope == NorvaTorWallpaperScope.Chat,
        appearanceText("В области переписки", "Behind chats"),
        ResetWallpaperScopeAction(store),
      )
      AppearanceOption(
        "appearance-wallpaper-scope-app",
        value.wallpaperScope == NorvaTorWallpaperScope.App,
        appearanceText("Во всём приложении", "Behind the whole app"),
        NorvaTorAppearanceWallpaperScopeApp(store),
      )
      // The no-photo option is selected whenever `value.wallpaper` is `None`, independently of
      // which scope row is selected.
      AppearanceOption(
        "appearance-wallpaper-none",
        value.wallpaper == NorvaTorWallpaper.None,
        appearanceText("Без фонового изображения", "No photo"),
        NorvaTorAppearanceWallpaperNone(store),
      )
      // Only entries whose `isExample` is true get a row here. The label `when` has an `else`
      // branch, so any example entry not named above is shown with the trolleybus label.
      NorvaTorWallpaper.entries.filter(NorvaTorWallpaper::isExample).forEach { wallpaper ->
          AppearanceOption(
            "appearance-wallpaper-${wallpaper.id}",
            value.wallpaper == wallpaper,
            when (wallpaper) {
              NorvaTorWallpaper.PanelBlocks -> appearanceText("Фон с многоэтажками", "Example: apartment blocks")
              NorvaTorWallpaper.SovietRug -> appearanceText("Фон с настенным ковром", "Example: wall rug")
              NorvaTorWallpaper.MetalKiosk -> appearanceText("Фон с металлическим ларьком", "Example: metal kiosk")
              else -> appearanceText("Фон с троллейбусом", "Example: trolleybus")
            },
            NorvaTorAppearanceWallpaperChoice(store, wallpaper),
          )
      }
      if (store.customFile(value) != null) {
        AppearanceOption(
          "appearance-wallpaper-custom",
          value.wallpaper == NorvaTorWallpaper.Custom,
          appearanceText("Своё изображение", "My photo"),
          NorvaTorAppearanceWallpaperCustom(store),
        )
      }
      // The import button stays disabled while `importing.value` is true, so the picker cannot be
      // launched twice before the first result is handled.
      Button(
        onClick = NorvaTorAppearancePickPhoto(picker),
        enabled = !importing.value,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("appearance-import"),
      ) {
        NorvaTorAppearanceImportIcon()
        // `NorvaTorAppearanceChooseLabel(importing)` returns a function that takes the button's
        // `RowScope`. It is invoked with `this` so the label is laid out inside the button row,
        // after the icon.
        NorvaTorAppearanceChooseLabel(importing)(this)
      }
      Text(
        appearanceText(
          "Изображение размером до 20 МБ хранится на этом устройстве отдельно для вашего аккаунта.",
          "Photos stay on this device, separately for your account, up to 20 MB.",
        ),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
      // The error text depends only on the caller's `invalidImport` flag; this page never sets or
      // clears it.
      if (invalidImport) {
        Text(
          appearanceText(
            "Не удалось открыть фото. Выбери PNG, JPEG, WebP или GIF до 20 МБ.",
            "Could not open that photo. Choose PNG, JPEG, WebP or GIF up to 20 MB.",
          ),
          color = MaterialTheme.colorScheme.error,
        )
      }
      if (store.customFile(value) != null) {
        // The remove button is the only handler given the coroutine `scope`, and it appears under
        // the same `customFile` condition as the custom row.
        TextButton(
          onClick = NorvaTorAppearanceRemoveCustom(scope, store),
          modifier = Modifier.testTag("appearance-remove-photo"),
        ) {
          NorvaTorAppearanceRemoveIcon()
        }
      }
      // The scale is shown as a rounded percentage: a stored `1.25` reads "125%", and the slider
      // range 0.5–2.0 spans 50% to 200%.
      Text(
        appearanceText("Масштаб изображения: ", "Photo scale: ") +
          "${(value.wallpaperScale * 100).roundToInt()}%",
      )
      Slider(
        value = value.wallpaperScale,
        onValueChange = NorvaTorAppearanceScale(store),
        valueRange = 0.5f..2.0f,
        modifier = Modifier.testTag("appearance-wallpaper-scale"),
      )
      // Opacity is stored as a fraction from 0 to 1 and shown the same way; for example, `0.4`
      // reads "40%".
      Text(
        appearanceText("Непрозрачность панелей: ", "Interface opacity: ") +
          "${(value.panelOpacity * 100).roundToInt()}%",
      )
      Slider(
        value = value.panelOpacity,
        onValueChange = FloatSettingChanged(store),
        valueRange = 0f..1f,
        modifier = Modifier.testTag("appearance-panel-opacity"),
      )
      // The hint points to the "Behind the whole app" scope option above as the choice that lets
      // the wallpaper show through the panels.
      Text(
        appearanceText(
          "Чтобы сделать панели прозрачными, выберите фон для всего приложения.",
          "Select wallpaper behind the whole app to show it through panels.",
        ),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
      Text(
        appearanceText("Затемнение фона: ", "Dim / cover: ") +
          "${(value.wallpaperDim * 100).roundToInt()}%",
      )
      // The dim slider stops at 0.85, so the label never reads above "85%", even though opacity
      // above it can reach 100%.
      Slider(
        value = value.wallpaperDim,
        onValueChange = DimChanged(store),
        valueRange = 0f..0.85f,
        modifier = Modifier.testTag("appearance-dim"),
      )
      // Blur is shown as a plain rounded number rather than a percentage; for example, a stored
      // `7.6` reads "8", within the slider's 0–20 range.
      Text(
        appearanceText("Степень размытия: ", "Blur: ") +
          value.wallpaperBlur.roundToInt().toString(),
      )
      // Blur needs Android 12 (API 31) or newer.
      Slider(
        value = value.wallpaperBlur,
        onValueChange = BlurChanged(store),
        valueRange = 0f..20f,
        enabled = Build.VERSION.SDK_INT >= 31,
        modifier = Modifier.testTag("appearance-blur"),
      )
      // This uses the same API-31 test as the blur slider's `enabled` flag, so the explanation
      // appears exactly when the slider is disabled.
      if (Build.VERSION.SDK_INT < 31) {
        Text(
          appearanceText(
            "Для размытия нужен Android 12 или новее.",
            "Blur is available on Android 12 and newer.",
          ),
          style = MaterialTheme.typography.bodySmall,
        )
      }
      // `weight(1f)` on the label pushes the switch to the row's end and lets long label text wrap
      // instead of squeezing the switch.
      Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(
          appearanceText(
            "Сократить анимацию оформления",
            "Reduce style motion",
          ),
          modifier = Modifier.weight(1f),
        )
        Switch(
          checked = value.reducedMotion,
          onCheckedChange = ReducedMotionChanged(store),
          modifier = Modifier.testTag("appearance-reduced-motion"),
        )
      }
      // The reset button's only content is an icon, so its `contentDescription` is the button's
      // sole accessible label.
      OutlinedButton(
        onClick = ResetAppearanceClick(store),
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("appearance-reset"),
      ) {
        NorvaTorAppearanceResetIcon()
      }
      // The spacer leaves room after the reset button at the end of the scroll.
      Spacer(modifier = Modifier.height(16.dp))
    }
  }
}

@Composable
private fun NorvaTorAppearanceBackIcon() {
  // The auto-mirrored arrow flips in right-to-left layouts, so "back" keeps pointing toward the
  // start edge.
  Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = appearanceText("Назад", "Back"))
}

@Composable
private fun NorvaTorAppearanceStyleClassic() {
  Icon(Icons.Rounded.Style, contentDescription = appearanceText("Классический стиль", "Classic style"), modifier = Modifier.padding(12.dp))
}

@Composable
private fun NorvaTorAppearanceImportIcon() {
  // `contentDescription` is null, so accessibility services skip this icon and take the button's
  // meaning from its other content.
  Icon(Icons.Rounded.Image, contentDescription = null, modifier = Modifier.padding(end = 8.dp))
}

@Composable
private fun NorvaTorAppearanceRemoveIcon() {
  // This icon is the remove button's only content, so its description is what screen readers
  // announce for that button.
  Icon(Icons.Rounded.Delete, contentDescription = appearanceText("Удалить своё фото", "Remove my photo"))
}

@Composable
private fun NorvaTorAppearanceResetIcon() {
  Icon(Icons.Rounded.Refresh, contentDescription = appearanceText("Сбросить оформление", "Reset appearance"))
}
