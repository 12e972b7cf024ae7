/*
 * Closed set of eight voice and call actions, covering joining, answering, calling and camera
 * toggling.
 */
package ru.norvator.app.ui

internal enum class PendingVoicePermissionAction {
    JoinVoice,
    AnswerIncomingCall,
    JoinVoiceAndFocusStream,
    CurrentDmAudioCall,
    CurrentDmVideoCall,
    FriendAudioCall,
    FriendVideoCall,
    ToggleVoiceCamera
}
