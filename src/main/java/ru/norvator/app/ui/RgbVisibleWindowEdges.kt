/*
 * Holds four integer window edges: left, top, right and bottom.
 */
package ru.norvator.app.ui

internal data class RgbVisibleWindowEdges(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
)
