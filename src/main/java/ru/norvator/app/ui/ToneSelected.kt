/*
 * No-argument click handler bound to one tone at construction; each call sends a fresh ToneUpdate
 * for that tone to the store.
 */
package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorAppearanceTone

class ToneSelected(
    private val store: NorvaTorAppearanceStore,
    private val tone: NorvaTorAppearanceTone
) : () -> Unit {
    override fun invoke() {
        store.update(ToneUpdate(tone))
    }
}
