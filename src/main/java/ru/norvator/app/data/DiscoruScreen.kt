/*
 * Lists screen identifiers as a flat enum carrying no data.
 */
package ru.norvator.app.data

enum class DiscoruScreen {
    /**
     * Declaration order fixes each constant's ordinal, so inserting or reordering entries changes
     * ordinal values and compareTo results.
     */
    Splash, Welcome, RegisterContact, RegisterProfile, TwoFactor, Main, AddFriend, NewMessage, Thread,
    CreateServerTemplate, CreateServerForm, InvitePreview, ServerSettings, RolesList, RolePermissions,
    ChannelSettings, ChannelPermissionOverrides, Search, EditProfile, AppSettings, VoiceSettings,
    VoicePreview, ActiveVoice, VideoGrid, VideoFocus, ScreenShareStart, MediaProjectionDialog,
    ScreenShareCountdown, ScreenShareActive, WatchStream, StreamViewer, OverlayBubble, OverlayExpanded,
    UserCard, Moderation,
}
