/*
 * Sort key that gives a private channel's position for ordering.
 */
package ru.norvator.app.core

internal object NorvaTorApiFetchPrivateChannelsPosition : (NorvaTorChannel) -> Comparable<*> {
  override fun invoke(it: NorvaTorChannel): Comparable<*> {
    return it.position
  }
}
