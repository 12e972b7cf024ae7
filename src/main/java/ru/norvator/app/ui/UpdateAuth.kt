/*
 * Hands an AuthFormState transform to updateAuth unchanged; the receiver must be
 * NorvaTorViewModel.
 */
package ru.norvator.app.ui

internal class UpdateAuth(private val receiver: Any?) :
    ((AuthFormState) -> AuthFormState) -> Unit {
    override fun invoke(update: (AuthFormState) -> AuthFormState) {
        (this.receiver as NorvaTorViewModel).updateAuth(update)
    }
}
