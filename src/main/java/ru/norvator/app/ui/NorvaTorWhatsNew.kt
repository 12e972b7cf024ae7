package ru.norvator.app.ui

import android.content.Context

/**
 * Decides whether the release notes for the running build should be offered after an update, and
 * records which version code the user has already seen.
 */
internal object NorvaTorWhatsNew {
    /**
     * Renaming the file or the key below loses the stored value. Every user then looks as if
     * nothing was ever recorded, and pending falls back to comparing install and update times.
     */
    private const val prefsName = "norvator-whats-new"
    private const val seenVersionKey = "seen-version-code"

    /**
     * Entries are looked up only by the map key, so the key decides which notes a build finds, not
     * the versionCode field inside the entry. Entries are listed newest first, but the order has
     * no effect on lookup.
     */
    private val releases = mapOf(
        99 to NorvaTorReleaseNotes(
            versionCode = 99,
            versionName = "1.6.25",
            dateRu = "Октябрь 2026",
            dateEn = "October 2026",
            titleRu = "Короткие названия настроек",
            titleEn = "Short settings titles",
            summaryRu = "Разделы настроек снова используют привычные названия.",
            summaryEn = "Settings sections use their familiar titles again.",
            items = listOf(
                NorvaTorReleaseItem(
                    titleRu = "Названия разделов",
                    titleEn = "Section titles",
                    bodyRu = "Вернули исходные названия разделов и заголовков настроек.",
                    bodyEn = "Restored the original settings section titles and headings."
                ),
                NorvaTorReleaseItem(
                    titleRu = "Найти",
                    titleEn = "Find",
                    bodyRu = "Поиск настроек получил короткую подпись и согласован с названиями разделов.",
                    bodyEn = "Settings search has a short label and matches the displayed section titles."
                )
            )
        ),
        98 to NorvaTorReleaseNotes(
            versionCode = 98,
            versionName = "1.6.24",
            dateRu = "Октябрь 2026",
            dateEn = "October 2026",
            titleRu = "Удобнее переходить между сообществами и сообщениями",
            titleEn = "Easier community and message navigation",
            summaryRu = "Панель сообществ стала компактнее, а личные сообщения открываются отдельной кнопкой.",
            summaryEn = "The community rail is more compact, and direct messages have their own button.",
            items = listOf(
                NorvaTorReleaseItem(
                    titleRu = "Только значки",
                    titleEn = "Icons only",
                    bodyRu = "В панели сообществ теперь отображаются аватары без переноса названий.",
                    bodyEn = "The community rail now shows avatars without wrapping names."
                ),
                NorvaTorReleaseItem(
                    titleRu = "Личные сообщения",
                    titleEn = "Direct messages",
                    bodyRu = "Верхняя кнопка с иконкой сообщения открывает личные сообщения.",
                    bodyEn = "The top message button opens your direct messages."
                )
            )
        ),
        97 to NorvaTorReleaseNotes(
            versionCode = 97,
            versionName = "1.6.23",
            dateRu = "Октябрь 2026",
            dateEn = "October 2026",
            titleRu = "Новые звуки и понятные настройки",
            titleEn = "New sounds and clearer settings",
            summaryRu = "Обновлены звуки основных действий и названия настроек.",
            summaryEn = "Core action sounds and settings labels have been updated.",
            items = listOf(
                NorvaTorReleaseItem(
                    titleRu = "Тёплые сигналы",
                    titleEn = "Warm cues",
                    bodyRu = "Новые звуки сообщений, голосовых каналов, камеры и демонстрации экрана.",
                    bodyEn = "New sounds for messages, voice channels, camera, and screen sharing."
                ),
                NorvaTorReleaseItem(
                    titleRu = "Понятные названия",
                    titleEn = "Clearer labels",
                    bodyRu = "Названия и пояснения в настройках стали проще и точнее.",
                    bodyEn = "Settings labels and descriptions are easier to understand."
                )
            )
        ),
        96 to NorvaTorReleaseNotes(
            versionCode = 96,
            versionName = "1.6.22",
            dateRu = "Октябрь 2026",
            dateEn = "October 2026",
            titleRu = "Оформление и избранное",
            titleEn = "Appearance and favorites",
            summaryRu = "Настройки оформления и избранные каналы теперь связаны с аккаунтом.",
            summaryEn = "Appearance preferences and favorite channels now follow your account.",
            items = listOf(
                NorvaTorReleaseItem(
                    titleRu = "Общий вид",
                    titleEn = "Shared appearance",
                    bodyRu = "Цвета, тема, шрифт и параметры панелей обновляются между Android, вебом и компьютером. Личное фото остаётся на устройстве.",
                    bodyEn = "Colors, theme, font and panel settings update across Android, web and desktop. Your personal photo stays on this device."
                ),
                NorvaTorReleaseItem(
                    titleRu = "Избранные каналы",
                    titleEn = "Favorite channels",
                    bodyRu = "Избранные каналы и диалоги доступны после входа на другом устройстве.",
                    bodyEn = "Favorite channels and conversations are available after signing in on another device."
                )
            )
        ),
        95 to NorvaTorReleaseNotes(
            versionCode = 95,
            versionName = "1.6.21",
            dateRu = "Октябрь 2026",
            dateEn = "October 2026",
            titleRu = "RGB-палитра",
            titleEn = "RGB color picker",
            summaryRu = "Выбирайте любой цвет для акцента, панелей, текста и имён вместо готовых кружков.",
            summaryEn = "Choose any accent, panel, text or name color instead of preset swatches.",
            items = listOf(
                NorvaTorReleaseItem(
                    titleRu = "Любой оттенок",
                    titleEn = "Any shade",
                    bodyRu = "Выберите цвет на палитре или точно задайте значения R, G и B от 0 до 255. Также доступен ввод HEX.",
                    bodyEn = "Choose a color on the palette or enter exact R, G and B values from 0 to 255. HEX input is also available."
                ),
                NorvaTorReleaseItem(
                    titleRu = "Сохранить или отменить",
                    titleEn = "Save or cancel",
                    bodyRu = "Предпросмотр показывает выбранный цвет. Изменение применяется после сохранения, а сброс возвращает цвет по умолчанию.",
                    bodyEn = "The preview shows your chosen color. Changes apply after saving, and Reset restores the default color."
                )
            )
        ),
        94 to NorvaTorReleaseNotes(
            versionCode = 94,
            versionName = "1.6.20",
            dateRu = "Октябрь 2026",
            dateEn = "October 2026",
            titleRu = "Передача экрана",
            titleEn = "Screen sharing",
            summaryRu = "Трансляции открываются по вашему выбору. Отключение просмотра останавливает получение видео и звука.",
            summaryEn = "Screen shares open when you choose to watch. Stopping a watch stops receiving its video and audio.",
            items = listOf(
                NorvaTorReleaseItem(
                    titleRu = "Передача только зрителям",
                    titleEn = "Send only to viewers",
                    bodyRu = "Видео экрана передаётся, только когда кто-то смотрит. После выхода последнего зрителя передача останавливается, а предпросмотр остаётся доступным.",
                    bodyEn = "Screen video is sent only while someone is watching. When the last viewer leaves, transmission stops and your local preview remains available."
                ),
                NorvaTorReleaseItem(
                    titleRu = "Смотреть и отключиться",
                    titleEn = "Watch and stop",
                    bodyRu = "Можно подключиться к трансляции и отключить просмотр, сохранив голосовое соединение.",
                    bodyEn = "Join or stop watching a screen share while keeping the voice call connected."
                ),
                NorvaTorReleaseItem(
                    titleRu = "Повторное подключение",
                    titleEn = "Watch again",
                    bodyRu = "Повторный просмотр и переключение микрофона сохраняют выбранную трансляцию.",
                    bodyEn = "Watching again and toggling your microphone preserve your selected screen share."
                ),
                NorvaTorReleaseItem(
                    titleRu = "После потери соединения",
                    titleEn = "After a connection loss",
                    bodyRu = "При переподключении голосового соединения демонстрация завершается. Когда связь восстановится, начните её заново.",
                    bodyEn = "A screen share ends when the voice connection reconnects. Start sharing again after the connection recovers."
                ),
                NorvaTorReleaseItem(
                    titleRu = "Восстановление микрофона",
                    titleEn = "Microphone recovery",
                    bodyRu = "После снятия ограничения администратора микрофон снова работает; личное выключение остаётся в силе.",
                    bodyEn = "The microphone recovers after a moderator lifts a restriction; your personal mute remains in effect."
                )
            )
        ),
        93 to NorvaTorReleaseNotes(
            versionCode = 93,
            versionName = "1.6.19",
            dateRu = "Октябрь 2026",
            dateEn = "October 2026",
            titleRu = "Восстановление микрофона",
            titleEn = "Microphone recovery",
            summaryRu = "После снятия ограничения участник снова может говорить без переподключения.",
            summaryEn = "After a moderator lifts a restriction, participants can speak again without reconnecting.",
            items = listOf(
                NorvaTorReleaseItem(
                    titleRu = "После отключения звука",
                    titleEn = "After server deafen",
                    bodyRu = "Микрофон восстанавливается после снятия ограничения, включая повторные переключения.",
                    bodyEn = "The microphone recovers after a restriction is lifted, including repeated toggles."
                ),
                NorvaTorReleaseItem(
                    titleRu = "Ваши настройки",
                    titleEn = "Your preferences",
                    bodyRu = "Личное выключение микрофона и отдельный запрет говорить сохраняются.",
                    bodyEn = "Your personal microphone mute and a separate moderator mute remain in effect."
                )
            )
        ),
        92 to NorvaTorReleaseNotes(
            versionCode = 92,
            versionName = "1.6.18",
            dateRu = "Октябрь 2026",
            dateEn = "October 2026",
            titleRu = "Защита вложений",
            titleEn = "Protected attachments",
            summaryRu = "Приложение поддерживает проверку доступа к файлам в чатах.",
            summaryEn = "The app supports access checks for chat attachments.",
            items = listOf(
                NorvaTorReleaseItem(
                    titleRu = "Файлы и изображения",
                    titleEn = "Files and images",
                    bodyRu = "Вложения загружаются с проверкой аккаунта и доступа к каналу.",
                    bodyEn = "Attachments load with account and channel access checks."
                ),
                NorvaTorReleaseItem(
                    titleRu = "Аудио и видео",
                    titleEn = "Audio and video",
                    bodyRu = "Защищённые вложения можно воспроизводить, сохранять и открывать в другом приложении.",
                    bodyEn = "Protected attachments can be played, saved, and opened in another app."
                ),
                NorvaTorReleaseItem(
                    titleRu = "После выхода",
                    titleEn = "After signing out",
                    bodyRu = "Временные файлы очищаются при выходе или смене аккаунта.",
                    bodyEn = "Temporary files are cleared when signing out or switching accounts."
                )
            )
        ),
        91 to NorvaTorReleaseNotes(
            versionCode = 91,
            versionName = "1.6.17",
            dateRu = "Октябрь 2026",
            dateEn = "October 2026",
            titleRu = "Classic с новыми настройками",
            titleEn = "Classic with new settings",
            summaryRu = "Тестовая сборка сохраняет привычный Classic и добавляет персональное оформление.",
            summaryEn = "This test build keeps the familiar Classic style and adds personal appearance settings.",
            items = listOf(
                NorvaTorReleaseItem(
                    titleRu = "Цвета и шрифт",
                    titleEn = "Colors and font",
                    bodyRu = "Настройте цвет акцента, панелей, текста и имени, выберите шрифт и расположение навигации.",
                    bodyEn = "Choose accent, surface, text and name colors, a font and navigation layout."
                ),
                NorvaTorReleaseItem(
                    titleRu = "Фото под интерфейсом",
                    titleEn = "Photos behind the interface",
                    bodyRu = "Используйте фон чата или всего приложения, меняйте масштаб фото и прозрачность панелей.",
                    bodyEn = "Use a chat or application wallpaper and adjust image scale and panel opacity."
                ),
                NorvaTorReleaseItem(
                    titleRu = "Настройки аккаунта",
                    titleEn = "Account preferences",
                    bodyRu = "Оформление сохраняется отдельно для каждого аккаунта на этом устройстве, включая повторный вход.",
                    bodyEn = "Appearance is saved separately for each account on this device, including after signing in again."
                ),
                NorvaTorReleaseItem(
                    titleRu = "Общий фон сервера",
                    titleEn = "Shared server wallpaper",
                    bodyRu = "Администратор может выбрать фон сервера для всех участников. В личных сообщениях остаётся ваш фон.",
                    bodyEn = "Administrators can choose a server wallpaper for all members. Direct messages keep your personal wallpaper."
                )
            )
        ),
        90 to NorvaTorReleaseNotes(
            versionCode = 90,
            versionName = "1.6.16",
            dateRu = "Октябрь 2026",
            dateEn = "October 2026",
            titleRu = "Оформление панелей NorvaTor",
            titleEn = "NorvaTor panel appearance",
            summaryRu = "Выбранный стиль теперь охватывает больше поверхностей приложения.",
            summaryEn = "Your selected style now reaches more app surfaces.",
            items = listOf(
                NorvaTorReleaseItem(
                    titleRu = "Профили и каналы",
                    titleEn = "Profiles and channels",
                    bodyRu = "Формы профиля, списка каналов и обложки сервера следуют выбранному стилю. Classic сохраняет привычный вид.",
                    bodyEn = "Profile cards, channel lists and server covers follow the selected style. Classic keeps the familiar appearance."
                ),
                NorvaTorReleaseItem(
                    titleRu = "Детали переписки",
                    titleEn = "Chat details",
                    bodyRu = "Формы вложений и панелей учитывают Ember, Copper, Racing, Grove, Nocturne и Retro98.",
                    bodyEn = "Attachment and panel shapes follow Ember, Copper, Racing, Grove, Nocturne and Retro98."
                )
            )
        ),
        89 to NorvaTorReleaseNotes(
            versionCode = 89,
            versionName = "1.6.15",
            dateRu = "Октябрь 2026",
            dateEn = "October 2026",
            titleRu = "Тестовое оформление NorvaTor",
            titleEn = "NorvaTor appearance test",
            summaryRu = "Настройте вид приложения в разделе «Оформление».",
            summaryEn = "Personalize the app in Appearance settings.",
            items = listOf(
                NorvaTorReleaseItem(
                    titleRu = "Семь стилей",
                    titleEn = "Seven styles",
                    bodyRu = "Classic сохраняет привычный вид. Ember, Copper, Racing, Grove, Nocturne и Retro98 можно переключать по желанию.",
                    bodyEn = "Keep the familiar Classic style or choose Ember, Copper, Racing, Grove, Nocturne or Retro98."
                ),
                NorvaTorReleaseItem(
                    titleRu = "Навигация и палитра",
                    titleEn = "Navigation and palette",
                    bodyRu = "Выбирайте текущее, боковое или верхнее расположение отдельно от тёмной, светлой и системной темы.",
                    bodyEn = "Choose current, sidebar or top navigation independently of dark, light and system tone."
                ),
                NorvaTorReleaseItem(
                    titleRu = "Свои обои",
                    titleEn = "Personal wallpapers",
                    bodyRu = "Используйте примеры или фото с устройства. Настройки сохраняются на этом устройстве.",
                    bodyEn = "Choose an example or a photo from your device. Preferences stay on this device."
                )
            )
        ),
        88 to NorvaTorReleaseNotes(
            versionCode = 88,
            versionName = "1.6.14",
            dateRu = "Октябрь 2026",
            dateEn = "October 2026",
            titleRu = "Голосовые сообщения и профили",
            titleEn = "Voice messages and profiles",
            summaryRu = "Записывать сообщения и открывать профиль собеседника стало проще.",
            summaryEn = "It is easier to record messages and open someone's profile.",
            items = listOf(
                NorvaTorReleaseItem(
                    titleRu = "Удобная запись",
                    titleEn = "Clear recording controls",
                    bodyRu = "Нажмите микрофон, чтобы начать запись. Кнопки отправки и удаления всегда видны.",
                    bodyEn = "Tap the microphone to record. Send and delete controls stay visible."
                ),
                NorvaTorReleaseItem(
                    titleRu = "Профиль в переписке",
                    titleEn = "Profiles in chat",
                    bodyRu = "Открывайте профиль по имени или аватару. В меню диалога также есть «Открыть профиль».",
                    bodyEn = "Tap a name or avatar to open a profile, or choose Open profile from the conversation menu."
                )
            )
        ),
        87 to NorvaTorReleaseNotes(
            versionCode = 87,
            versionName = "1.6.13",
            dateRu = "Октябрь 2026",
            dateEn = "October 2026",
            titleRu = "Приглашения в обзоре канала",
            titleEn = "Invites in channel info",
            summaryRu = "Приглашать участников стало проще.",
            summaryEn = "It is now easier to invite members.",
            items = listOf(
                NorvaTorReleaseItem(
                    titleRu = "Кнопка в обзоре",
                    titleEn = "Button in channel info",
                    bodyRu = "Откройте ⓘ в текстовом или голосовом канале и нажмите «Пригласить участников».",
                    bodyEn = "Open ⓘ in a text or voice channel and tap Invite members."
                )
            )
        ),
        86 to NorvaTorReleaseNotes(
            versionCode = 86,
            versionName = "1.6.12",
            dateRu = "Октябрь 2026",
            dateEn = "October 2026",
            titleRu = "Вложения до лимита сервера",
            titleEn = "Attachments follow the server limit",
            summaryRu = "Размер файлов теперь соответствует настройке администратора.",
            summaryEn = "File sizes now follow the administrator's setting.",
            items = listOf(
                NorvaTorReleaseItem(
                    titleRu = "Большие файлы",
                    titleEn = "Larger files",
                    bodyRu = "Приложение получает лимит вложений с сервера вместо фиксированных 25 МБ.",
                    bodyEn = "The app reads the upload limit from the server instead of using a fixed 25 MB."
                )
            )
        ),
        85 to NorvaTorReleaseNotes(
            versionCode = 85,
            versionName = "1.6.11",
            dateRu = "Октябрь 2026",
            dateEn = "October 2026",
            titleRu = "Эмодзи, GIF и стикеры",
            titleEn = "Emoji, GIFs and stickers",
            summaryRu = "Панель реакций стала удобнее на телефоне.",
            summaryEn = "The expression picker is easier to use on your phone.",
            items = listOf(
                NorvaTorReleaseItem(
                    titleRu = "GIF снова видны",
                    titleEn = "GIFs are visible again",
                    bodyRu = "Подборка и поиск работают с библиотекой NorvaTor, а GIF показываются прямо в чате.",
                    bodyEn = "Browse and search the NorvaTor library, with GIFs displayed in chat."
                ),
                NorvaTorReleaseItem(
                    titleRu = "Больше эмодзи",
                    titleEn = "More emoji",
                    bodyRu = "Добавили полный набор эмодзи и поиск по ним.",
                    bodyEn = "Added the full emoji set and search."
                ),
                NorvaTorReleaseItem(
                    titleRu = "Стикеры",
                    titleEn = "Stickers",
                    bodyRu = "Исправили предпросмотр стикеров и подсказки при пустом результате.",
                    bodyEn = "Fixed sticker previews and clearer empty states."
                )
            )
        ),
        84 to NorvaTorReleaseNotes(
            versionCode = 84,
            versionName = "1.6.10",
            dateRu = "Октябрь 2026",
            dateEn = "October 2026",
            titleRu = "Голосовые каналы",
            titleEn = "Voice channels",
            summaryRu = "Перемещаться между голосовыми каналами стало надёжнее.",
            summaryEn = "Moving between voice channels is now more reliable.",
            items = listOf(
                NorvaTorReleaseItem(
                    titleRu = "Перемещение участника",
                    titleEn = "Moving a participant",
                    bodyRu = "При переносе в другой голосовой канал соединение больше не обрывается.",
                    bodyEn = "Moving someone to another voice channel no longer drops the call."
                )
            )
        ),
        83 to NorvaTorReleaseNotes(
            versionCode = 83,
            versionName = "1.6.9",
            dateRu = "Октябрь 2026",
            dateEn = "October 2026",
            titleRu = "Приглашения в канал",
            titleEn = "Channel invites",
            summaryRu = "Приглашением теперь можно поделиться прямо из канала.",
            summaryEn = "You can now share an invite directly from a channel.",
            items = listOf(
                NorvaTorReleaseItem(
                    titleRu = "Кнопка в меню канала",
                    titleEn = "Channel menu button",
                    bodyRu = "Откройте текстовый или голосовой канал и нажмите ⋮ → Пригласить в канал.",
                    bodyEn = "Open a text or voice channel and tap ⋮ → Invite to channel."
                )
            )
        ),
        82 to NorvaTorReleaseNotes(
            versionCode = 82,
            versionName = "1.6.8",
            dateRu = "Сентябрь 2026",
            dateEn = "September 2026",
            titleRu = "Обновления под рукой",
            titleEn = "Updates at hand",
            summaryRu = "Новая версия не потеряется, если вы отложили установку.",
            summaryEn = "A new version will not be forgotten if you install it later.",
            items = listOf(
                NorvaTorReleaseItem(
                    titleRu = "Напоминание при запуске",
                    titleEn = "Reminder on launch",
                    bodyRu = "Пока обновление не установлено, приложение предложит его при каждом запуске.",
                    bodyEn = "Until the update is installed, the app will offer it every time you launch."
                )
            )
        ),
        81 to NorvaTorReleaseNotes(
            versionCode = 81,
            versionName = "1.6.7",
            dateRu = "Сентябрь 2026",
            dateEn = "September 2026",
            titleRu = "Обновления и вход",
            titleEn = "Updates and sign-in",
            summaryRu = "О важных изменениях теперь рассказываем сразу после обновления приложения.",
            summaryEn = "You will now see a quick overview of important changes after updating the app.",
            items = listOf(
                NorvaTorReleaseItem(
                    titleRu = "Что нового",
                    titleEn = "What's new",
                    bodyRu = "После обновления показываем короткий список изменений один раз.",
                    bodyEn = "A short list of changes appears once after each update."
                ),
                NorvaTorReleaseItem(
                    titleRu = "Быстрый повторный вход",
                    titleEn = "Faster sign-in",
                    bodyRu = "После выхода из аккаунта ваш логин остаётся в форме входа.",
                    bodyEn = "Your login stays in the sign-in form after you log out."
                )
            )
        )
    )

    /**
     * True only when an entry exists for the code and has at least one item. A missing entry
     * yields null, which the == true comparison turns into false. For example, 99 gives true and
     * 80 gives false because 80 has no entry.
     */
    internal fun hasReleaseNotes(versionCode: Int): Boolean =
        releases[versionCode]?.items?.isNotEmpty() == true

    /**
     * This decision needs no Context, so it can be checked on its own. Nothing is shown without
     * notes. When a seen code is stored, that code alone decides: show only if the current code is
     * strictly greater. With current 99, seen 98 gives true, while seen 99 or 100 gives false.
     * Only when nothing is stored does wasUpdated decide. A fresh install, with no stored code and
     * no update, never sees notes. An upgrade from a build that never stored a code does see them.
     */
    internal fun shouldShow(
        currentVersion: Int,
        seenVersion: Int?,
        wasUpdated: Boolean,
        hasNotes: Boolean
    ): Boolean = hasNotes && (seenVersion?.let { currentVersion > it } ?: wasUpdated)

    /**
     * Returns the notes to display for this build, or null. Returning notes does not mark them as
     * seen. The caller is expected to call dismiss, and until then the same notes come back on
     * every call.
     */
    fun pending(context: Context): NorvaTorReleaseNotes? {
        val preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        // contains is checked first because getInt alone cannot tell a missing key from a stored
        // 0. Null here means nothing was ever recorded, which sends shouldShow to the install-time
        // fallback.
        val seenVersion = if (preferences.contains(seenVersionKey)) {
            preferences.getInt(seenVersionKey, 0)
        } else {
            null
        }
        // 99 is this build's version code and appears three times in this method. All three must
        // change together with the new map entry on each release. Here only the presence of the
        // entry counts as having notes.
        val notes = releases[99]
        // Any failure of the package lookup counts as not updated. An error can therefore only
        // suppress the notes, never cause them to appear.
        val wasUpdated = runCatching {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            // Equal times mean the app has not been updated since it was installed. Installing a
            // newer build over it moves lastUpdateTime past firstInstallTime.
            info.lastUpdateTime > info.firstInstallTime
        }.getOrDefault(false)

        if (shouldShow(99, seenVersion, wasUpdated, notes != null)) {
            // Returning here leaves the stored code untouched, so the same comparison holds on the
            // next call if the notes were not dismissed.
            return notes
        }
        // && binds tighter than ||, so this reads seenVersion == null || (seenVersion < 99 &&
        // notes == null). When nothing was stored and nothing is shown, writing 99 makes later
        // builds compare codes instead of relying on install times. That covers a fresh install,
        // or an update where this build has no entry. For example, a fresh install of 99 stores
        // 99, and build 100 later shows its notes because 100 > 99. An older stored code is
        // advanced only when this build has no notes. When it has notes, the method has already
        // returned above.
        if (seenVersion == null || seenVersion < 99 && notes == null) {
            // apply writes to disk asynchronously but updates the in-memory value at once. A
            // following pending call in the same process already sees 99.
            preferences.edit().putInt(seenVersionKey, 99).apply()
        }
        return null
    }

    /**
     * Stores the given code as seen, overwriting whatever was stored, even a higher value. Passing
     * the shown notes' code, 99, stops pending from offering them again. Any lower code lets this
     * build's notes return on the next call, since 99 would again be greater.
     */
    fun dismiss(context: Context, versionCode: Int) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .edit()
            .putInt(seenVersionKey, versionCode)
            .apply()
    }
}
