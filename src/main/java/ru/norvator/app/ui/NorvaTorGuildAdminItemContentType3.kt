/*
 * Index-based wrapper around contentType: fetches items[index] and returns its result, throwing
 * for an index outside items.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.Lambda

class NorvaTorGuildAdminItemContentType3<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>,
) : Lambda<Any?>(1), Function1<Int, Any?> {

    override operator fun invoke(index: Int): Any? {
        return this.contentType.invoke(this.items.get(index))
    }
}
