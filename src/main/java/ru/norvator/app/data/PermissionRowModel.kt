/*
 * Holds one permission row: a title and whether it is allowed.
 */
package ru.norvator.app.data

data class PermissionRowModel(val title: String, val allow: Boolean)
