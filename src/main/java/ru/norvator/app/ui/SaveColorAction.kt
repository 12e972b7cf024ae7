/*
 * Binds a save callback to the color captured at construction, so invoking it with no arguments
 * saves that color.
 */
package ru.norvator.app.ui

import kotlin.Unit
import kotlin.jvm.internal.Lambda
import ru.norvator.app.core.NorvaTorRgbColor

internal class SaveColorAction(
    private val onSave: (NorvaTorRgbColor) -> Unit,
    private val color: NorvaTorRgbColor,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        onSave(color)
    }
}
