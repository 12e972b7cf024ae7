/*
 * Forwards an AuthStage to setAuthStage; throws unless receiver is NorvaTorViewModel.
 */
package ru.norvator.app.ui

internal class SetAuthStage(private val receiver: Any?) :
    (AuthStage) -> Unit {
    override fun invoke(stage: AuthStage) {
        (this.receiver as NorvaTorViewModel).setAuthStage(stage)
    }
}
