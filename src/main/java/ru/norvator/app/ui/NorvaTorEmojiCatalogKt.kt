/*
 * Holds the fixed tables that the emoji catalog reads: which JSON group keys to load, with their
 * Russian titles, and Russian search words mapped to English emoji name fragments.
 */
@file:JvmName("NorvaTorEmojiCatalogKt")

package ru.norvator.app.ui

/**
 * A linked map, so parse emits groups in this order. A key missing here is never read, and search
 * also matches queries against these titles.
 */
internal val groupNames = linkedMapOf(
    "people" to "Люди и эмоции",
    "nature" to "Животные и природа",
    "food" to "Еда и напитки",
    "activity" to "Занятия",
    "travel" to "Путешествия",
    "objects" to "Предметы",
    "symbols" to "Символы",
    "flags" to "Флаги",
)

// Common Russian ↔ English emoji search aliases
internal val commonRussianAliases: Map<String, List<String>> = mapOf(
    "смех"       to listOf("joy", "laughing", "rofl", "grin"),
    "улыбка"     to listOf("smile", "smiley", "blush", "slight_smile"),
    "любовь"     to listOf("heart", "heart_eyes", "smiling_face_with_3_hearts"),
    "сердце"     to listOf("heart", "purple_heart", "blue_heart", "green_heart"),
    "грустно"    to listOf("cry", "sob", "disappointed"),
    "огонь"      to listOf("fire", "flame"),
    "палец"      to listOf("thumbsup", "thumbsdown", "+1", "-1"),
    "кот"        to listOf("cat", "cat_face", "smiley_cat"),
    "собака"     to listOf("dog", "dog_face"),
    "праздник"   to listOf("tada", "partying_face", "confetti_ball"),
)
