package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.norvator.app.core.NorvaTorTenorGif

/**
 * The descriptor names NorvaTorTenorGif in ru.norvator.app.core; moving it requires updating this
 * string.
 */
internal class NorvaTorSendSelectedGifReference(
    private val receiver: Any,
) : (NorvaTorTenorGif) -> Unit {
    override fun invoke(gif: NorvaTorTenorGif) {
        (receiver as NorvaTorViewModel).sendSelectedGif(gif)
    }
}
