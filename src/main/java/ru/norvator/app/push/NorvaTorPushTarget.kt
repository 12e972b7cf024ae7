/*
 * Gates push for one app id and environment pair; only the debug app in test or the release app in
 * production counts as supported, and every check below requires that.
 */
package ru.norvator.app.push

internal data class NorvaTorPushTarget(
    val appId: String,
    val environment: String,
) {
    val supported: Boolean
        get() =
            appId == "ru.norvator.app.debug" && environment == "test" ||
                appId == "ru.norvator.app" && environment == "production"

    fun accepts(
        event: NorvaTorPushEvent,
        currentUserId: String,
    ): Boolean =
        supported &&
            event.appId == appId &&
            event.environment == environment &&
            event.recipientId == currentUserId

    /**
     * Bootstrap must report push as configured and enabled, name fcm as the provider, advertise
     * this same environment and list this app id.
     */
    fun enabledByBootstrap(
        configured: Boolean,
        enabled: Boolean,
        provider: String?,
        advertisedEnvironment: String?,
        allowedAppIds: Collection<String>,
    ): Boolean =
        supported &&
            configured &&
            enabled &&
            provider == "fcm" &&
            advertisedEnvironment == environment &&
            appId in allowedAppIds
}
