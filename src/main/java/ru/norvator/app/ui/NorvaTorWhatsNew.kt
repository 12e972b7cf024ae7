/*
 * Decides whether the once-per-update list of changes should be shown, and supplies its text in
 * both Russian and English. A fixed table maps version codes to release notes, and each entry
 * holds paired Russian and English strings plus a list of items. pending reads the last
 * acknowledged version from a private preferences file and checks whether the app was freshly
 * installed or updated. It then asks shouldShow whether the notes for version 99 are due. dismiss
 * writes the acknowledged version back. Returning notes from pending records nothing, so a caller
 * that shows them has to call dismiss, or they come back on the next call.
 */
package ru.norvator.app.ui

import android.content.Context

/**
 * Holds no mutable fields. pending and dismiss share state only through the one integer in the
 * preferences file, which each call reopens by name.
 */
internal object NorvaTorWhatsNew {
    /**
     * Name of the preferences file that both pending and dismiss open with MODE_PRIVATE. Renaming
     * it makes every existing install look as if nothing was stored, so an app that was updated
     * rather than freshly installed would show the notes again.
     */
    private const val prefsName = "norvator-whats-new"
    /**
     * Key of the single integer in that file: the version code last passed to dismiss or written
     * by pending. pending treats the absence of this key, not any stored number, as never having
     * seen anything.
     */
    private const val seenVersionKey = "seen-version-code"

    /**
     * Release table keyed by version code. Each key equals the versionCode inside its entry, from
     * 99 for versionName 1.6.25 down to 81 for 1.6.7. Entries are only fetched by key, so their
     * descending order here changes no result. pending reads only key 99, so the other entries are
     * reached only through hasReleaseNotes. Both languages sit side by side in every entry and
     * item, and nothing in this object picks between them.
     */
    private val releases = mapOf(
        99 to NorvaTorReleaseNotes(
            versionCode = 99,
            versionName = "1.6.25",
            russianDate = "Октябрь 2026",
            englishDate = "October 2026",
            russianHeadline = "Короткие названия настроек",
            englishHeadline = "Short settings titles",
            russianIntro = "Разделы настроек снова используют привычные названия.",
            englishIntro = "Settings sections use their familiar titles again.",
            items = listOf(
                NorvaTorReleaseItem(
                    russianTitle = "Названия разделов",
                    englishTitle = "Section titles",
                    russianDetail = "Вернули исходные названия разделов и заголовков настроек.",
                    englishDetail = "Restored the original settings section titles and headings."
                ),
                NorvaTorReleaseItem(
                    russianTitle = "Найти",
                    englishTitle = "Find",
                    russianDetail = "Поиск настроек получил короткую подпись и согласован с названиями разделов.",
                    englishDetail = "Settings search has a short label and matches the displayed section titles."
                )
            )
        ),
        98 to NorvaTorReleaseNotes(
            versionCode = 98,
            versionName = "1.6.24",
            russianDate = "Октябрь 2026",
            englishDate = "October 2026",
            russianHeadline = "Удобнее переходить между сообществами и сообщениями",
            englishHeadline = "Easier community and message navigation",
            russianIntro = "Панель сообществ стала компактнее, а личные сообщения открываются отдельной кнопкой.",
            englishIntro = "The community rail is more compact, and direct messages have their own button.",
            items = listOf(
                NorvaTorReleaseItem(
                    russianTitle = "Только значки",
                    englishTitle = "Icons only",
                    russianDetail = "В панели сообществ теперь отображаются аватары без переноса названий.",
                    englishDetail = "The community rail now shows avatars without wrapping names."
                ),
                NorvaTorReleaseItem(
                    russianTitle = "Личные сообщения",
                    englishTitle = "Direct messages",
                    russianDetail = "Верхняя кнопка с иконкой сообщения открывает личные сообщения.",
                    englishDetail = "The top message button opens your direct messages."
                )
            )
        ),
        97 to NorvaTorReleaseNotes(
            versionCode = 97,
            versionName = "1.6.23",
            russianDate = "Октябрь 2026",
            englishDate = "October 2026",
            russianHeadline = "Новые звуки и понятные настройки",
            englishHeadline = "New sounds and clearer settings",
            russianIntro = "Обновлены звуки основных действий и названия настроек.",
            englishIntro = "Core action sounds and settings labels have been updated.",
            items = listOf(
                NorvaTorReleaseItem(
                    russianTitle = "Тёплые сигналы",
                    englishTitle = "Warm cues",
                    russianDetail = "Новые звуки сообщений, голосовых каналов, камеры и демонстрации экрана.",
                    englishDetail = "New sounds for messages, voice channels, camera, and screen sharing."
                ),
                NorvaTorReleaseItem(
                    russianTitle = "Понятные названия",
                    englishTitle = "Clearer labels",
                    russianDetail = "Названия и пояснения в настройках стали проще и точнее.",
                    englishDetail = "Settings labels and descriptions are easier to understand."
                )
            )
        ),
        96 to NorvaTorReleaseNotes(
            versionCode = 96,
            versionName = "1.6.22",
            russianDate = "Октябрь 2026",
            englishDate = "October 2026",
            russianHeadline = "Оформление и избранное",
            englishHeadline = "Appearance and favorites",
            russianIntro = "Настройки оформления и избранные каналы теперь связаны с аккаунтом.",
            englishIntro = "Appearance preferences and favorite channels now follow your account.",
            items = listOf(
                NorvaTorReleaseItem(
                    russianTitle = "Общий вид",
                    englishTitle = "Shared appearance",
                    russianDetail = "Цвета, тема, шрифт и параметры панелей обновляются между Android, вебом и компьютером. Личное фото остаётся на устройстве.",
                    englishDetail = "Colors, theme, font and panel settings update across Android, web and desktop. Your personal photo stays on this device."
                ),
                NorvaTorReleaseItem(
                    russianTitle = "Избранные каналы",
                    englishTitle = "Favorite channels",
                    russianDetail = "Избранные каналы и диалоги доступны после входа на другом устройстве.",
                    englishDetail = "Favorite channels and conversations are available after signing in on another device."
                )
            )
        ),
        95 to NorvaTorReleaseNotes(
            versionCode = 95,
            versionName = "1.6.21",
            russianDate = "Октябрь 2026",
            englishDate = "October 2026",
            russianHeadline = "RGB-палитра",
            englishHeadline = "RGB color picker",
            russianIntro = "Выбирайте любой цвет для акцента, панелей, текста и имён вместо готовых кружков.",
            englishIntro = "Choose any accent, panel, text or name color instead of preset swatches.",
            items = listOf(
                NorvaTorReleaseItem(
                    russianTitle = "Любой оттенок",
                    englishTitle = "Any shade",
                    russianDetail = "Выберите цвет на палитре или точно задайте значения R, G и B от 0 до 255. Также доступен ввод HEX.",
                    englishDetail = "Choose a color on the palette or enter exact R, G and B values from 0 to 255. HEX input is also available."
                ),
                NorvaTorReleaseItem(
                    russianTitle = "Сохранить или отменить",
                    englishTitle = "Save or cancel",
                    russianDetail = "Предпросмотр показывает выбранный цвет. Изменение применяется после сохранения, а сброс возвращает цвет по умолчанию.",
                    englishDetail = "The preview shows your chosen color. Changes apply after saving, and Reset restores the default color."
                )
            )
        ),
        94 to NorvaTorReleaseNotes(
            versionCode = 94,
            versionName = "1.6.20",
            russianDate = "Октябрь 2026",
            englishDate = "October 2026",
            russianHeadline = "Передача экрана",
            englishHeadline = "Screen sharing",
            russianIntro = "Трансляции открываются по вашему выбору. Отключение просмотра останавливает получение видео и звука.",
            englishIntro = "Screen shares open when you choose to watch. Stopping a watch stops receiving its video and audio.",
            items = listOf(
                NorvaTorReleaseItem(
                    russianTitle = "Передача только зрителям",
                    englishTitle = "Send only to viewers",
                    russianDetail = "Видео экрана передаётся, только когда кто-то смотрит. После выхода последнего зрителя передача останавливается, а предпросмотр остаётся доступным.",
                    englishDetail = "Screen video is sent only while someone is watching. When the last viewer leaves, transmission stops and your local preview remains available."
                ),
                NorvaTorReleaseItem(
                    russianTitle = "Смотреть и отключиться",
                    englishTitle = "Watch and stop",
                    russianDetail = "Можно подключиться к трансляции и отключить просмотр, сохранив голосовое соединение.",
                    englishDetail = "Join or stop watching a screen share while keeping the voice call connected."
                ),
                NorvaTorReleaseItem(
                    russianTitle = "Повторное подключение",
                    englishTitle = "Watch again",
                    russianDetail = "Повторный просмотр и переключение микрофона сохраняют выбранную трансляцию.",
                    englishDetail = "Watching again and toggling your microphone preserve your selected screen share."
                ),
                NorvaTorReleaseItem(
                    russianTitle = "После потери соединения",
                    englishTitle = "After a connection loss",
                    russianDetail = "При переподключении голосового соединения демонстрация завершается. Когда связь восстановится, начните её заново.",
                    englishDetail = "A screen share ends when the voice connection reconnects. Start sharing again after the connection recovers."
                ),
                NorvaTorReleaseItem(
                    russianTitle = "Восстановление микрофона",
                    englishTitle = "Microphone recovery",
                    russianDetail = "После снятия ограничения администратора микрофон снова работает; личное выключение остаётся в силе.",
                    englishDetail = "The microphone recovers after a moderator lifts a restriction; your personal mute remains in effect."
                )
            )
        ),
        93 to NorvaTorReleaseNotes(
            versionCode = 93,
            versionName = "1.6.19",
            russianDate = "Октябрь 2026",
            englishDate = "October 2026",
            russianHeadline = "Восстановление микрофона",
            englishHeadline = "Microphone recovery",
            russianIntro = "После снятия ограничения участник снова может говорить без переподключения.",
            englishIntro = "After a moderator lifts a restriction, participants can speak again without reconnecting.",
            items = listOf(
                NorvaTorReleaseItem(
                    russianTitle = "После отключения звука",
                    englishTitle = "After server deafen",
                    russianDetail = "Микрофон восстанавливается после снятия ограничения, включая повторные переключения.",
                    englishDetail = "The microphone recovers after a restriction is lifted, including repeated toggles."
                ),
                NorvaTorReleaseItem(
                    russianTitle = "Ваши настройки",
                    englishTitle = "Your preferences",
                    russianDetail = "Личное выключение микрофона и отдельный запрет говорить сохраняются.",
                    englishDetail = "Your personal microphone mute and a separate moderator mute remain in effect."
                )
            )
        ),
        92 to NorvaTorReleaseNotes(
            versionCode = 92,
            versionName = "1.6.18",
            russianDate = "Октябрь 2026",
            englishDate = "October 2026",
            russianHeadline = "Защита вложений",
            englishHeadline = "Protected attachments",
            russianIntro = "Приложение поддерживает проверку доступа к файлам в чатах.",
            englishIntro = "The app supports access checks for chat attachments.",
            items = listOf(
                NorvaTorReleaseItem(
                    russianTitle = "Файлы и изображения",
                    englishTitle = "Files and images",
                    russianDetail = "Вложения загружаются с проверкой аккаунта и доступа к каналу.",
                    englishDetail = "Attachments load with account and channel access checks."
                ),
                NorvaTorReleaseItem(
                    russianTitle = "Аудио и видео",
                    englishTitle = "Audio and video",
                    russianDetail = "Защищённые вложения можно воспроизводить, сохранять и открывать в другом приложении.",
                    englishDetail = "Protected attachments can be played, saved, and opened in another app."
                ),
                NorvaTorReleaseItem(
                    russianTitle = "После выхода",
                    englishTitle = "After signing out",
                    russianDetail = "Временные файлы очищаются при выходе или смене аккаунта.",
                    englishDetail = "Temporary files are cleared when signing out or switching accounts."
                )
            )
        ),
        91 to NorvaTorReleaseNotes(
            versionCode = 91,
            versionName = "1.6.17",
            russianDate = "Октябрь 2026",
            englishDate = "October 2026",
            russianHeadline = "Classic с новыми настройками",
            englishHeadline = "Classic with new settings",
            russianIntro = "Тестовая сборка сохраняет привычный Classic и добавляет персональное оформление.",
            englishIntro = "This test build keeps the familiar Classic style and adds personal appearance settings.",
            items = listOf(
                NorvaTorReleaseItem(
                    russianTitle = "Цвета и шрифт",
                    englishTitle = "Colors and font",
                    russianDetail = "Настройте цвет акцента, панелей, текста и имени, выберите шрифт и расположение навигации.",
                    englishDetail = "Choose accent, surface, text and name colors, a font and navigation layout."
                ),
                NorvaTorReleaseItem(
                    russianTitle = "Фото под интерфейсом",
                    englishTitle = "Photos behind the interface",
                    russianDetail = "Используйте фон чата или всего приложения, меняйте масштаб фото и прозрачность панелей.",
                    englishDetail = "Use a chat or application wallpaper and adjust image scale and panel opacity."
                ),
                NorvaTorReleaseItem(
                    russianTitle = "Настройки аккаунта",
                    englishTitle = "Account preferences",
                    russianDetail = "Оформление сохраняется отдельно для каждого аккаунта на этом устройстве, включая повторный вход.",
                    englishDetail = "Appearance is saved separately for each account on this device, including after signing in again."
                ),
                NorvaTorReleaseItem(
                    russianTitle = "Общий фон сервера",
                    englishTitle = "Shared server wallpaper",
                    russianDetail = "Администратор может выбрать фон сервера для всех участников. В личных сообщениях остаётся ваш фон.",
                    englishDetail = "Administrators can choose a server wallpaper for all members. Direct messages keep your personal wallpaper."
                )
            )
        ),
        90 to NorvaTorReleaseNotes(
            versionCode = 90,
            versionName = "1.6.16",
            russianDate = "Октябрь 2026",
            englishDate = "October 2026",
            russianHeadline = "Оформление панелей NorvaTor",
            englishHeadline = "NorvaTor panel appearance",
            russianIntro = "Выбранный стиль теперь охватывает больше поверхностей приложения.",
            englishIntro = "Your selected style now reaches more app surfaces.",
            items = listOf(
                NorvaTorReleaseItem(
                    russianTitle = "Профили и каналы",
                    englishTitle = "Profiles and channels",
                    russianDetail = "Формы профиля, списка каналов и обложки сервера следуют выбранному стилю. Classic сохраняет привычный вид.",
                    englishDetail = "Profile cards, channel lists and server covers follow the selected style. Classic keeps the familiar appearance."
                ),
                NorvaTorReleaseItem(
                    russianTitle = "Детали переписки",
                    englishTitle = "Chat details",
                    russianDetail = "Формы вложений и панелей учитывают Ember, Copper, Racing, Grove, Nocturne и Retro98.",
                    englishDetail = "Attachment and panel shapes follow Ember, Copper, Racing, Grove, Nocturne and Retro98."
                )
            )
        ),
        89 to NorvaTorReleaseNotes(
            versionCode = 89,
            versionName = "1.6.15",
            russianDate = "Октябрь 2026",
            englishDate = "October 2026",
            russianHeadline = "Тестовое оформление NorvaTor",
            englishHeadline = "NorvaTor appearance test",
            russianIntro = "Настройте вид приложения в разделе «Оформление».",
            englishIntro = "Personalize the app in Appearance settings.",
            items = listOf(
                NorvaTorReleaseItem(
                    russianTitle = "Семь стилей",
                    englishTitle = "Seven styles",
                    russianDetail = "Classic сохраняет привычный вид. Ember, Copper, Racing, Grove, Nocturne и Retro98 можно переключать по желанию.",
                    englishDetail = "Keep the familiar Classic style or choose Ember, Copper, Racing, Grove, Nocturne or Retro98."
                ),
                NorvaTorReleaseItem(
                    russianTitle = "Навигация и палитра",
                    englishTitle = "Navigation and palette",
                    russianDetail = "Выбирайте текущее, боковое или верхнее расположение отдельно от тёмной, светлой и системной темы.",
                    englishDetail = "Choose current, sidebar or top navigation independently of dark, light and system tone."
                ),
                NorvaTorReleaseItem(
                    russianTitle = "Свои обои",
                    englishTitle = "Personal wallpapers",
                    russianDetail = "Используйте примеры или фото с устройства. Настройки сохраняются на этом устройстве.",
                    englishDetail = "Choose an example or a photo from your device. Preferences stay on this device."
                )
            )
        ),
        88 to NorvaTorReleaseNotes(
            versionCode = 88,
            versionName = "1.6.14",
            russianDate = "Октябрь 2026",
            englishDate = "October 2026",
            russianHeadline = "Голосовые сообщения и профили",
            englishHeadline = "Voice messages and profiles",
            russianIntro = "Записывать сообщения и открывать профиль собеседника стало проще.",
            englishIntro = "It is easier to record messages and open someone's profile.",
            items = listOf(
                NorvaTorReleaseItem(
                    russianTitle = "Удобная запись",
                    englishTitle = "Clear recording controls",
                    russianDetail = "Нажмите микрофон, чтобы начать запись. Кнопки отправки и удаления всегда видны.",
                    englishDetail = "Tap the microphone to record. Send and delete controls stay visible."
                ),
                NorvaTorReleaseItem(
                    russianTitle = "Профиль в переписке",
                    englishTitle = "Profiles in chat",
                    russianDetail = "Открывайте профиль по имени или аватару. В меню диалога также есть «Открыть профиль».",
                    englishDetail = "Tap a name or avatar to open a profile, or choose Open profile from the conversation menu."
                )
            )
        ),
        87 to NorvaTorReleaseNotes(
            versionCode = 87,
            versionName = "1.6.13",
            russianDate = "Октябрь 2026",
            englishDate = "October 2026",
            russianHeadline = "Приглашения в обзоре канала",
            englishHeadline = "Invites in channel info",
            russianIntro = "Приглашать участников стало проще.",
            englishIntro = "It is now easier to invite members.",
            items = listOf(
                NorvaTorReleaseItem(
                    russianTitle = "Кнопка в обзоре",
                    englishTitle = "Button in channel info",
                    russianDetail = "Откройте ⓘ в текстовом или голосовом канале и нажмите «Пригласить участников».",
                    englishDetail = "Open ⓘ in a text or voice channel and tap Invite members."
                )
            )
        ),
        86 to NorvaTorReleaseNotes(
            versionCode = 86,
            versionName = "1.6.12",
            russianDate = "Октябрь 2026",
            englishDate = "October 2026",
            russianHeadline = "Вложения до лимита сервера",
            englishHeadline = "Attachments follow the server limit",
            russianIntro = "Размер файлов теперь соответствует настройке администратора.",
            englishIntro = "File sizes now follow the administrator's setting.",
            items = listOf(
                NorvaTorReleaseItem(
                    russianTitle = "Большие файлы",
                    englishTitle = "Larger files",
                    russianDetail = "Приложение получает лимит вложений с сервера вместо фиксированных 25 МБ.",
                    englishDetail = "The app reads the upload limit from the server instead of using a fixed 25 MB."
                )
            )
        ),
        85 to NorvaTorReleaseNotes(
            versionCode = 85,
            versionName = "1.6.11",
            russianDate = "Октябрь 2026",
            englishDate = "October 2026",
            russianHeadline = "Эмодзи, GIF и стикеры",
            englishHeadline = "Emoji, GIFs and stickers",
            russianIntro = "Панель реакций стала удобнее на телефоне.",
            englishIntro = "The expression picker is easier to use on your phone.",
            items = listOf(
                NorvaTorReleaseItem(
                    russianTitle = "GIF снова видны",
                    englishTitle = "GIFs are visible again",
                    russianDetail = "Подборка и поиск работают с библиотекой NorvaTor, а GIF показываются прямо в чате.",
                    englishDetail = "Browse and search the NorvaTor library, with GIFs displayed in chat."
                ),
                NorvaTorReleaseItem(
                    russianTitle = "Больше эмодзи",
                    englishTitle = "More emoji",
                    russianDetail = "Добавили полный набор эмодзи и поиск по ним.",
                    englishDetail = "Added the full emoji set and search."
                ),
                NorvaTorReleaseItem(
                    russianTitle = "Стикеры",
                    englishTitle = "Stickers",
                    russianDetail = "Исправили предпросмотр стикеров и подсказки при пустом результате.",
                    englishDetail = "Fixed sticker previews and clearer empty states."
                )
            )
        ),
        84 to NorvaTorReleaseNotes(
            versionCode = 84,
            versionName = "1.6.10",
            russianDate = "Октябрь 2026",
            englishDate = "October 2026",
            russianHeadline = "Голосовые каналы",
            englishHeadline = "Voice channels",
            russianIntro = "Перемещаться между голосовыми каналами стало надёжнее.",
            englishIntro = "Moving between voice channels is now more reliable.",
            items = listOf(
                NorvaTorReleaseItem(
                    russianTitle = "Перемещение участника",
                    englishTitle = "Moving a participant",
                    russianDetail = "При переносе в другой голосовой канал соединение больше не обрывается.",
                    englishDetail = "Moving someone to another voice channel no longer drops the call."
                )
            )
        ),
        83 to NorvaTorReleaseNotes(
            versionCode = 83,
            versionName = "1.6.9",
            russianDate = "Октябрь 2026",
            englishDate = "October 2026",
            russianHeadline = "Приглашения в канал",
            englishHeadline = "Channel invites",
            russianIntro = "Приглашением теперь можно поделиться прямо из канала.",
            englishIntro = "You can now share an invite directly from a channel.",
            items = listOf(
                NorvaTorReleaseItem(
                    russianTitle = "Кнопка в меню канала",
                    englishTitle = "Channel menu button",
                    russianDetail = "Откройте текстовый или голосовой канал и нажмите ⋮ → Пригласить в канал.",
                    englishDetail = "Open a text or voice channel and tap ⋮ → Invite to channel."
                )
            )
        ),
        82 to NorvaTorReleaseNotes(
            versionCode = 82,
            versionName = "1.6.8",
            russianDate = "Сентябрь 2026",
            englishDate = "September 2026",
            russianHeadline = "Обновления под рукой",
            englishHeadline = "Updates at hand",
            russianIntro = "Новая версия не потеряется, если вы отложили установку.",
            englishIntro = "A new version will not be forgotten if you install it later.",
            items = listOf(
                NorvaTorReleaseItem(
                    russianTitle = "Напоминание при запуске",
                    englishTitle = "Reminder on launch",
                    russianDetail = "Пока обновление не установлено, приложение предложит его при каждом запуске.",
                    englishDetail = "Until the update is installed, the app will offer it every time you launch."
                )
            )
        ),
        81 to NorvaTorReleaseNotes(
            versionCode = 81,
            versionName = "1.6.7",
            russianDate = "Сентябрь 2026",
            englishDate = "September 2026",
            russianHeadline = "Обновления и вход",
            englishHeadline = "Updates and sign-in",
            russianIntro = "О важных изменениях теперь рассказываем сразу после обновления приложения.",
            englishIntro = "You will now see a quick overview of important changes after updating the app.",
            items = listOf(
                NorvaTorReleaseItem(
                    russianTitle = "Что нового",
                    englishTitle = "What's new",
                    russianDetail = "После обновления показываем короткий список изменений один раз.",
                    englishDetail = "A short list of changes appears once after each update."
                ),
                NorvaTorReleaseItem(
                    russianTitle = "Быстрый повторный вход",
                    englishTitle = "Faster sign-in",
                    russianDetail = "После выхода из аккаунта ваш логин остаётся в форме входа.",
                    englishDetail = "Your login stays in the sign-in form after you log out."
                )
            )
        )
    )

    /**
     * True only when the table has an entry for versionCode and that entry lists at least one
     * item. A missing key turns the ?. chain into null, and null == true is false. For example, 99
     * gives true because it has two items, while 100 or 80 give false. pending does not call this;
     * it only tests that the entry exists, so an entry with an empty items list would count as
     * notes there but not here.
     */
    internal fun hasReleaseNotes(versionCode: Int): Boolean =
        releases[versionCode]?.items?.isNotEmpty() == true

    /**
     * Takes plain values only and reads no preferences itself. Nothing is shown without notes.
     * When a seen version is stored, the notes are due only if the current code is strictly
     * greater; when none is stored, the update flag decides instead. Traced with current 99: seen
     * 98 gives true; seen 99 or 120 gives false; no seen value with wasUpdated true gives true, as
     * after updating from a build that never wrote the key; no seen value after a fresh install
     * gives false.
     */
    internal fun shouldShow(
        currentVersion: Int,
        seenVersion: Int?,
        wasUpdated: Boolean,
        hasNotes: Boolean
    ): Boolean = hasNotes && (seenVersion?.let { currentVersion > it } ?: wasUpdated)

    /**
     * Returns the notes to display now, or null, and may write the stored version on the way. A
     * non-null result leaves the preferences unchanged, so repeated calls keep returning the same
     * notes until dismiss stores 99 or more.
     */
    fun pending(context: Context): NorvaTorReleaseNotes? {
        // MODE_PRIVATE limits the file to this app. The name and mode match those in dismiss, so
        // both read and write the same value.
        val preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        // contains is checked first because getInt needs a default. Without the check, a missing
        // key would read as 0, shouldShow would see 99 > 0, and even a fresh install would get the
        // notes. Using null keeps "never stored" apart from any stored number.
        val seenVersion = if (preferences.contains(seenVersionKey)) {
            // The default 0 is not reached, because contains was true. It is only there to satisfy
            // the getInt signature.
            preferences.getInt(seenVersionKey, 0)
        } else {
            // null means the key was never written, which makes shouldShow decide by the update
            // flag instead of comparing versions.
            null
        }
        // Only the entry for 99 is read. It is a notes object even if its items list were empty,
        // and null only when the key is missing from the table.
        val notes = releases[99]
        // An update is inferred from the package's install timestamps; flags 0 asks for no extra
        // package details. Any exception from the lookup is caught by runCatching and becomes
        // false, which with no stored value means the notes are not shown and 99 is written below.
        val wasUpdated = runCatching {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            // Strictly greater is required, so equal times count as a fresh install. Example:
            // first install at 1000 ms and last update at 5000 ms gives true; both at 1000 ms give
            // false.
            info.lastUpdateTime > info.firstInstallTime
        }.getOrDefault(false)

        // Passes the literal 99 as the current version and notes != null as the notes flag. The
        // answer therefore depends only on the stored value and the update flag.
        if (shouldShow(99, seenVersion, wasUpdated, notes != null)) {
            // Returning here skips the write below, so the stored value stays absent or below 99
            // until dismiss changes it.
            return notes
        }
        // && binds tighter than ||, so this reads as seenVersion == null || (seenVersion < 99 &&
        // notes == null). When nothing was ever stored and the notes were not returned above, it
        // writes 99. A fresh install thus marks the current version as seen and never gets these
        // notes on later launches. It also writes when an older code is stored but the table has
        // no entry for 99. A stored value of 99 or more is never rewritten here.
        if (seenVersion == null || seenVersion < 99 && notes == null) {
            // apply updates the in-memory value at once and writes to disk later. An immediate
            // second call to pending therefore sees 99, skips this branch, and returns null.
            preferences.edit().putInt(seenVersionKey, 99).apply()
        }
        // Reached when the notes are not due: they were already seen, the app is a fresh install,
        // or there is no entry. The caller then shows nothing.
        return null
    }

    /**
     * Stores versionCode as acknowledged without comparing it to the stored value, so a lower code
     * can replace a higher one. What pending does afterwards depends only on this number against
     * 99. Dismissing with 99 or more stops the notes, while dismissing with, say, 98 makes them
     * return on the next call, since 99 > 98.
     */
    fun dismiss(context: Context, versionCode: Int) {
        // Uses the same file name, mode and key as pending, so the value written here is the one
        // pending reads. apply makes the change visible in memory immediately, before the disk
        // write finishes.
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .edit()
            .putInt(seenVersionKey, versionCode)
            .apply()
    }
}
