/*
 * Maps an index to the key that key computes for items[index]; out-of-range indexes throw.
 */
package ru.norvator.app.ui

import kotlin.jvm.internal.Lambda

class NorvaTorGuildAdminItemKey10<T>(
    private val key: Function1<T, Any?>,
    private val items: List<T>,
) : Lambda<Any?>(1), Function1<Int, Any?> {

    override operator fun invoke(index: Int): Any? {
        return this.key.invoke(this.items.get(index))
    }
}
