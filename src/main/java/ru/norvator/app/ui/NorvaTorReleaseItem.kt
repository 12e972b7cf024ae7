/*
 * One release-notes entry with its title and detail in Russian and English.
 */
package ru.norvator.app.ui

data class NorvaTorReleaseItem(
    val russianTitle: String,
    val englishTitle: String,
    val russianDetail: String,
    val englishDetail: String,
)
