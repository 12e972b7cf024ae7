/*
 * Sort key that gives a channel's type for ordering channel lists.
 */
package ru.norvator.app.core

internal object NorvaTorApiFetchGuildChannelsType : (NorvaTorChannel) -> Comparable<*> {
  override fun invoke(it: NorvaTorChannel): Comparable<*> {
    return it.type
  }
}
