package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.norvator.app.core.NorvaTorTenorGif

/**
 * The descriptor names NorvaTorTenorGif in ru.norvator.app.core; moving it requires updating this
 * string.
 */
internal class NorvaTorSendSelectedGifReference(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, NorvaTorViewModel::class.java, "sendSelectedGif", "sendSelectedGif(Lru/norvator/app/core/NorvaTorTenorGif;)V", 0), (NorvaTorTenorGif) -> Unit {
    override fun invoke(gif: NorvaTorTenorGif) {
        (receiver as NorvaTorViewModel).sendSelectedGif(gif)
    }
}
