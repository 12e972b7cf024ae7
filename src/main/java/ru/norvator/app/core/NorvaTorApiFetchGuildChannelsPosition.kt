/*
 * Sort key that gives a channel's position for ordering channel lists.
 */
package ru.norvator.app.core

internal object NorvaTorApiFetchGuildChannelsPosition : (NorvaTorChannel) -> Comparable<*> {
  override fun invoke(it: NorvaTorChannel): Comparable<*> {
    return it.position
  }
}
