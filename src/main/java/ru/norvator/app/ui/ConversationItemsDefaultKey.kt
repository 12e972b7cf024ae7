/*
 * Key function singleton that returns null for every item, whatever its type.
 */
package ru.norvator.app.ui

private object ConversationItemsDefaultKey : (Any?) -> Void?{
    override fun invoke(item: Any?): Void? = null
}
