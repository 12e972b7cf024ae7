/*
 * Enumerates the four channel kinds, one of which each Channel carries.
 */
package ru.norvator.app.data

enum class ChannelKind { Favorite, Text, Voice, Thread }
