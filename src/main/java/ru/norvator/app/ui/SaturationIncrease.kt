/*
 * Raises saturation by one 0.05 step, capped at 1, and passes it with unchanged brightness to the
 * select callback the State holds when invoked.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.State
import kotlin.jvm.internal.Lambda

internal class SaturationIncrease(
    private val saturation: Float,
    private val brightness: Float,
    private val latestSelectDelegate: State<(Float, Float) -> Unit>,
) : Lambda<Boolean>(0), Function0<Boolean> {
    override fun invoke(): Boolean {
        // For example, 0.97 gives 1.02, which is clamped to 1.
        this.latestSelectDelegate.value.invoke(
            (((saturation + 0.05f).coerceAtMost(1f))),
            brightness,
        )
        return true
    }
}
