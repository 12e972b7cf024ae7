/*
 * Two states of the voice sheet: expanded or collapsed.
 */
package ru.norvator.app.ui

internal enum class VoiceSheetValue {
    Expanded,
    Collapsed
}
