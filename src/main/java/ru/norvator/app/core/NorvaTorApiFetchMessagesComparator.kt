/*
 * Orders messages by the timestamp taken from their snowflake ids, oldest first.
 */
package ru.norvator.app.core

import java.util.Comparator

class NorvaTorApiFetchMessagesComparator : Comparator<NorvaTorMessage> {
  /**
   * An id that yields no timestamp counts as Long.MAX_VALUE, so it sorts last.
   */
  override fun compare(a: NorvaTorMessage, b: NorvaTorMessage): Int = compareValues(
    extractNorvaTorSnowflakeTimestamp(a.id) ?: Long.MAX_VALUE,
    extractNorvaTorSnowflakeTimestamp(b.id) ?: Long.MAX_VALUE
  )
}
