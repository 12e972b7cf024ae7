/*
 * Maps each wallpaper choice to a string id and back.
 */
package ru.norvator.app.core

enum class NorvaTorWallpaper(val id: String) {
    None("none"),
    Custom("custom"),
    PanelBlocks("panel-blocks"),
    SovietRug("soviet-rug"),
    MetalKiosk("metal-kiosk"),
    OldTrolleybus("old-trolleybus");

    /**
     * True only for the four entries other than None and Custom.
     */
    val isExample: Boolean get() = this != None && this != Custom

    companion object {
        /**
         * A null or unknown id yields None.
         */
        fun fromId(id: String?): NorvaTorWallpaper = values().firstOrNull { it.id == id } ?: None
    }
}
