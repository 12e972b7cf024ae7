/*
 * A key function that ignores its argument and always returns null.
 */
package ru.norvator.app.ui

internal val NorvaTorActiveVoiceContentNoKey: (Any) -> Nothing? = { _ -> null }
