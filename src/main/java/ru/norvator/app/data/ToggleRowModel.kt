package ru.norvator.app.data

/**
 * One titled settings switch with its explanation; enabled holds its on or off state.
 */
data class ToggleRowModel(val title: String, val subtitle: String, val enabled: Boolean)
