package ru.norvator.app.ui

internal class ContentTypeLookup(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
 /**
  * Maps an index to its item's content type. An index outside items throws.
  */
 override fun invoke(index: Int): Any? = contentType(items[index])
}
