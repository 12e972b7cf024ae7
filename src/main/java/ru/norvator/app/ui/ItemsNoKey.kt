/*
 * A one-argument function that ignores its argument and returns null.
 */
package ru.norvator.app.ui

private object ItemsNoKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
