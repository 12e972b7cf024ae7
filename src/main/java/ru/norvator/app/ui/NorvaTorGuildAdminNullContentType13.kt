package ru.norvator.app.ui

import kotlin.jvm.internal.Lambda

/**
 * Gives every item the same null content type.
 */
object NorvaTorGuildAdminNullContentType13 : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
