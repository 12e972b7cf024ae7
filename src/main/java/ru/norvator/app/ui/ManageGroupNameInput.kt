/*
 * Text-field change handler that accepts edits of up to 100 characters. Longer input is dropped
 * and the previous name stays.
 */
package ru.norvator.app.ui

internal class ManageGroupNameInput(
    private val name: androidx.compose.runtime.MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(
        p1: String
    ) {
        if (p1.length <= 100) name.value = p1
    }
}
