/*
 * Click handler that calls onProfile with its stored friendId, usable directly as an onClick
 * value.
 */
package ru.norvator.app.ui

internal class ProfileClick(
 val onProfile: (String) -> Unit,
 val friendId: String,
) : () -> Unit {
 override fun invoke() = onProfile(friendId)
}
