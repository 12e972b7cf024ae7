/*
 * Sort key that puts text-based channels first, because false sorts before true.
 */
package ru.norvator.app.core

internal object NorvaTorApiFetchPrivateChannelsTextFilter : (NorvaTorChannel) -> Comparable<*> {
  override fun invoke(it: NorvaTorChannel): Comparable<*> {
    return !it.isTextBased
  }
}
