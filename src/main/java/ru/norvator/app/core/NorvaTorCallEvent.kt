/*
 * Carries a call event reduced to whether the call ended.
 */
package ru.norvator.app.core

data class NorvaTorCallEvent(
    val ended: Boolean
)
