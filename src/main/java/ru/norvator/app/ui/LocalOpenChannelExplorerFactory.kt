package ru.norvator.app.ui

// Supplies the default (no-op) action for opening the channel explorer.
internal object LocalOpenChannelExplorerFactory : () -> (() -> Unit) {
    /**
     * Returns the same singleton on every call, allocating no new lambda.
     */
    override fun invoke(): () -> Unit = LocalOpenChannelExplorerNoOp
}
