/*
 * Holds one page of message search results and an indexing flag.
 */
package ru.norvator.app.core

data class NorvaTorSearchPage(
    val messages: List<NorvaTorMessage>,
    val total: Int,
    val page: Int,
    val pageSize: Int,
    val indexing: Boolean = false,
)
