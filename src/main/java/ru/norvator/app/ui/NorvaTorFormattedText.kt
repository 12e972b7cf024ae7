/*
 * Pairs a string with a list of NorvaTorTextRange values, compared by value as a data class.
 */
package ru.norvator.app.ui

internal data class NorvaTorFormattedText(
    val text: String,
    val ranges: List<NorvaTorTextRange>,
)
