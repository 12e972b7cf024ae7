/*
 * Enumerates four main tabs as a flat enum with no data.
 */
package ru.norvator.app.data

enum class MainTab { Servers, Messages, Notifications, You }
