/*
 * Bundles one release's version code and name with paired Russian and English dates, headlines and
 * intros, plus its release items.
 */
package ru.norvator.app.ui

data class NorvaTorReleaseNotes(
    val versionCode: Int,
    val versionName: String,
    val russianDate: String,
    val englishDate: String,
    val russianHeadline: String,
    val englishHeadline: String,
    val russianIntro: String,
    val englishIntro: String,
    val items: List<NorvaTorReleaseItem>,
)
