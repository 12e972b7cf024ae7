/*
 * Sort key that gives a channel's name, treating a null name as empty.
 */
package ru.norvator.app.core

internal object NorvaTorApiFetchGuildChannelsName : (NorvaTorChannel) -> Comparable<*> {
  override fun invoke(it: NorvaTorChannel): Comparable<*> {
    return it.name.orEmpty()
  }
}
