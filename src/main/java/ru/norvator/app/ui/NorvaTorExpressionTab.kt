/*
 * Enumerates the three expression tabs: Emoji, Gif and Stickers.
 */
package ru.norvator.app.ui

enum class NorvaTorExpressionTab { Emoji, Gif, Stickers }
