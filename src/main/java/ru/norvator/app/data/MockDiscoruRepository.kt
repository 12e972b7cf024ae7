/*
 * Holds fixed in-memory sample data for a chat client: servers, channels, chat and thread
 * messages, direct threads, notifications, friends, voice participants, a profile, and permission
 * and settings rows. The object is built once on first access, and nothing in it changes its
 * read-only lists afterwards. Three lookups tie servers to channels. channelsFor filters channels
 * by serverId, while serverById and defaultChannel fall back to fixed entries instead of returning
 * null, so callers get a value for any id.
 */
package ru.norvator.app.data

object MockDiscoruRepository {
    /**
     * The id strings here are what Channel serverId values refer to. Only "plant" has channels,
     * and it is also the serverById fallback because it sits at index 1.
     */
    val servers = listOf(
        Server("direct", "D", 0xFF3C404B, unreadCount = 0),
        Server("plant", "A", 0xFF6A6EFF, unreadCount = 2),
        Server("study", "P", 0xFF34C57B, unreadCount = 0),
        Server("games", "G", 0xFFE257AA, unreadCount = 0),
        Server("media", "M", 0xFFFF9B48, unreadCount = 1),
        Server("space", "S", 0xFF3E86FF, unreadCount = 0),
        Server("labs", "L", 0xFF7456DA, unreadCount = 0),
        Server("new", "+", 0xFF4FBF96, unreadCount = 0),
    )

    /**
     * Every channel belongs to server "plant". The channel id "study" matches a server id, but
     * channelsFor compares serverId, so channelsFor("study") still finds nothing.
     */
    val channels = listOf(
        Channel("announcements", "plant", "announcements", ChannelKind.Favorite, 1, "Новости и релизы"),
        Channel("advice", "plant", "advice", ChannelKind.Favorite, topic = "Советы по уходу"),
        Channel("general", "plant", "general", ChannelKind.Text, topic = "Основной чат сообщества"),
        Channel("seedlings", "plant", "seedlings", ChannelKind.Text, topic = "Обсуждение рассады"),
        Channel("plant-thread", "plant", "trip-to-portugal", ChannelKind.Thread, topic = "Тред про перелеты"),
        Channel("lounge", "plant", "lounge", ChannelKind.Voice, 1, "Голосовая комната", hasLiveStream = true),
        Channel("study", "plant", "study", ChannelKind.Voice, topic = "Учебная комната"),
    )

    /**
     * Times are kept as ready-made text such as "Today 2:12 PM", so list order is the only
     * ordering given.
     */
    val messages = listOf(
        Message("m1", "mac", 0xFF7456DA, "did anyone book flights yet?", "Today 2:12 PM"),
        Message("m2", "Amanda", 0xFF34C57B, "ok sounds good", "Today 2:12 PM"),
        Message("m3", "Nelly", 0xFFE257AA, "almost back from Portugal...", "Today 2:12 PM", listOf("✈️ 2")),
        Message("m4", "Phibi", 0xFF6A6EFF, "the trip looked amazing!", "Today 2:12 PM"),
        Message("m5", "Mac", 0xFFFF9B48, "How long was your trip?", "Today 2:12 PM", hasMention = true),
        Message("m6", "Nelly", 0xFFE257AA, "Two weeks, but I want to go back!", "Today 2:12 PM"),
        Message("m7", "Amanda", 0xFF34C57B, "ooh can't wait", "Today 2:12 PM"),
    )

    /**
     * Kept separate from messages with t-prefixed ids; nothing in this object links these to the
     * "plant-thread" channel.
     */
    val threadMessages = listOf(
        Message("t1", "Amanda", 0xFF34C57B, "Можно вынести логистику сюда, чтобы не шуметь в general.", "Today 2:26 PM"),
        Message("t2", "Mac", 0xFFFF9B48, "Я за, тут удобнее собрать все билеты.", "Today 2:31 PM", hasMention = true),
        Message("t3", "Nelly", 0xFFE257AA, "Скину еще подборку отелей вечером.", "Today 2:35 PM"),
    )

    val dmThreads = listOf(
        DmThread("dm1", "Amanda", 0xFF34C57B, "Погнали вечером в звонок?", 2),
        DmThread("dm2", "Nelly", 0xFFE257AA, "Скину макеты после созвона"),
        DmThread("dm3", "Mac", 0xFFFF9B48, "Уточню права на сервере"),
        DmThread("dm4", "Phibi", 0xFF6A6EFF, "Проверю тестовую сборку"),
    )

    val notifications = listOf(
        AppNotification("n1", "Новый инвайт", "Amanda пригласила вас в Plant Care", "Открыть"),
        AppNotification("n2", "Запрос в друзья", "Nelly отправила запрос в друзья", "Принять"),
        AppNotification("n3", "Трансляция запущена", "Locke начал делиться экраном в lounge", "Смотреть"),
    )

    val friends = listOf(
        FriendCandidate("f1", "Amanda", 0xFF34C57B, 3),
        FriendCandidate("f2", "Nelly", 0xFFE257AA, 2),
        FriendCandidate("f3", "Mac", 0xFFFF9B48, 4),
        FriendCandidate("f4", "Locke", 0xFF7456DA, 1),
        FriendCandidate("f5", "Wumpus", 0xFF6A6EFF, 2),
    )

    val voiceParticipants = listOf(
        VoiceParticipant("p1", "Locke", 0xFFE257AA, cameraOn = true, screenSharing = true),
        VoiceParticipant("p2", "Wumpus", 0xFF6A6EFF, cameraOn = true),
        VoiceParticipant("p3", "Nelly", 0xFF34C57B, muted = true),
        VoiceParticipant("p4", "Mac", 0xFFFF9B48, cameraOn = false),
    )

    val profile = ProfileModel(
        name = "Nelly Green",
        username = "@nelly.green",
        status = "В сети",
        about = "Работаю над Android-клиентом, люблю голосовые комнаты и длинные треды.",
    )

    /**
     * Role-level rows and the channel overrides below share PermissionRowModel, each pairing a
     * title with an allow flag.
     */
    val rolePermissions = listOf(
        PermissionRowModel("Подключаться к голосу", true),
        PermissionRowModel("Включать камеру", true),
        PermissionRowModel("Транслировать экран", true),
        PermissionRowModel("Управлять каналом", false),
        PermissionRowModel("Банить участников", false),
    )

    val channelOverrides = listOf(
        PermissionRowModel("Отправка сообщений", true),
        PermissionRowModel("Создание тредов", true),
        PermissionRowModel("Прикрепление файлов", true),
        PermissionRowModel("Просмотр истории", true),
        PermissionRowModel("Упоминание everyone", false),
    )

    /**
     * Both settings lists use ToggleRowModel rows built from two strings and a Boolean.
     */
    val appSettings = listOf(
        ToggleRowModel("Показывать уведомления", "Пуши для личных сообщений и инвайтов", true),
        ToggleRowModel("Компактная voice panel", "Показывать мини-панель во время звонка", true),
        ToggleRowModel("Разрешить voice overlay", "Плавающий bubble поверх других приложений", false),
        ToggleRowModel("Автозапуск камеры", "Видеосетка открывается быстрее", false),
    )

    val voiceSettings = listOf(
        ToggleRowModel("Шумоподавление", "Подавлять фоновые звуки микрофона", true),
        ToggleRowModel("Подавление эха", "Уменьшать акустическую обратную связь", true),
        ToggleRowModel("Автоусиление", "Держать стабильную громкость голоса", true),
        ToggleRowModel("Показывать только видео", "Скрывать участников без камеры в сетке", false),
    )

    /**
     * An unknown id falls back to servers[1] rather than null. For example, serverById("missing")
     * gives the "plant" server, while serverById("direct") gives "direct".
     */
    fun serverById(id: String): Server = servers.firstOrNull { it.id == id } ?: servers[1]

    /**
     * Keeps source order. Any server other than "plant" gets an empty list, for example
     * channelsFor("games").
     */
    fun channelsFor(serverId: String): List<Channel> = channels.filter { it.serverId == serverId }

    /**
     * Picks the server's first Text channel and skips Favorite ones. For "plant", announcements
     * and advice are Favorite, so "general" wins. With no Text channel, as for "games", it returns
     * channels.first(), announcements, which belongs to plant rather than the requested server.
     */
    fun defaultChannel(serverId: String): Channel =
        channelsFor(serverId).firstOrNull { it.kind == ChannelKind.Text } ?: channels.first()
}
