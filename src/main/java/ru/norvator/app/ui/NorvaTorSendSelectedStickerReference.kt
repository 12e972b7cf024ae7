package ru.norvator.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.norvator.app.core.NorvaTorGuildSticker

/**
 * The descriptor names NorvaTorGuildSticker in ru.norvator.app.core; moving or renaming it needs
 * updating here.
 */
internal class NorvaTorSendSelectedStickerReference(
    private val receiver: Any,
) : (NorvaTorGuildSticker) -> Unit {
    override fun invoke(sticker: NorvaTorGuildSticker) {
        (receiver as NorvaTorViewModel).sendSelectedSticker(sticker)
    }
}
