/*
 * Lists the noise suppression modes with display titles; next() cycles through them, wrapping from
 * Auto back to Off.
 */
package ru.norvator.app.runtime

enum class NoiseSuppressionMode(val title: String) {
    Off("Off"),
    Standard("Standard"),
    Strong("Strong"),
    Auto("Auto");

    fun next(): NoiseSuppressionMode {
        return entries[(ordinal + 1) % entries.size]
    }
}
