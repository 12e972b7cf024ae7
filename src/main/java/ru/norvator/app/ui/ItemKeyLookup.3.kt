package ru.norvator.app.ui

internal class ItemKeyLookup(val key: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
 /**
  * Maps an index to its item's key. An index outside items throws.
  */
 override fun invoke(index: Int): Any? = key(items[index])
}
