package ru.norvator.app.ui

import ru.norvator.app.core.NorvaTorRelationship

 /**
  * A null content type puts all items in one shared reuse pool.
  */
 object NoContentType : (NorvaTorRelationship) -> Nothing? {
    override fun invoke(item: NorvaTorRelationship): Nothing? {
        return null
    }
}
