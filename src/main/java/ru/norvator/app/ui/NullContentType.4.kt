package ru.norvator.app.ui

// Default content type for lazy list items: every item shares the same (null) type.
internal object NullContentType : (Any?) -> Any? {
 /**
  * The argument is ignored, so every item gets the same null type.
  */
 override fun invoke(it: Any?): Any? = null
}
