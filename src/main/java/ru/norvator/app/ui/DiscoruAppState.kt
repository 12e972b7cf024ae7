/*
 * Holds Compose-observable navigation, selection, overlay and voice-call state, so reading any
 * property from a composable makes it recompose when that property changes. navigate and openMain
 * push the screen being left onto history, while joinVoice, stopScreenShare and stopVoice set
 * currentScreen directly and push nothing. handleBack undoes one thing per call: first the
 * highest-priority open overlay, then a drawer or conversation on Main, then the last history
 * entry. Initial selections come from MockDiscoruRepository: the "plant" server, its default
 * channel and the first DM thread.
 */
package ru.norvator.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ru.norvator.app.data.Channel
import ru.norvator.app.data.DiscoruScreen
import ru.norvator.app.data.DmThread
import ru.norvator.app.data.MainTab
import ru.norvator.app.data.Message
import ru.norvator.app.data.MockDiscoruRepository
import ru.norvator.app.data.Server

internal class DiscoruAppState {
    /**
     * Back stack of screens left through navigate or openMain; the last element is where
     * handleBack returns.
     */
    private val history = mutableStateListOf<DiscoruScreen>()

    var currentScreen by mutableStateOf(DiscoruScreen.Splash)
    var currentTab by mutableStateOf(MainTab.Servers)
    var selectedServer by mutableStateOf(MockDiscoruRepository.serverById("plant"))
    var selectedChannel by mutableStateOf(MockDiscoruRepository.defaultChannel("plant"))
    /**
     * first() requires dmThreads to be non-empty when this state is created.
     */
    var selectedDm by mutableStateOf(MockDiscoruRepository.dmThreads.first())

    var replyMessage by mutableStateOf<Message?>(null)
    var messageActionsFor by mutableStateOf<Message?>(null)
    var channelDrawerOpen by mutableStateOf(true)
    var detailsDrawerOpen by mutableStateOf(false)
    var serverMenuOpen by mutableStateOf(false)
    var attachmentSheetOpen by mutableStateOf(false)
    var emojiSheetOpen by mutableStateOf(false)
    var callControlsOpen by mutableStateOf(false)
    var dmConversationOpen by mutableStateOf(false)

    var voiceConnected by mutableStateOf(false)
    var muted by mutableStateOf(false)
    var deafened by mutableStateOf(false)
    var videoEnabled by mutableStateOf(false)
    var screenShareEnabled by mutableStateOf(false)
    var overlayPermissionGranted by mutableStateOf(false)

    fun navigate(screen: DiscoruScreen) {
        // Navigating to the screen already shown is ignored, so history never gets that screen
        // twice in a row.
        if (currentScreen == screen) return
        history.add(currentScreen)
        currentScreen = screen
    }

    /**
     * Only leaving a non-Main screen pushes history; switching tabs while already on Main adds
     * nothing.
     */
    fun openMain(tab: MainTab = currentTab) {
        if (currentScreen != DiscoruScreen.Main) {
            history.add(currentScreen)
            currentScreen = DiscoruScreen.Main
        }
        currentTab = tab
    }

    fun selectServer(server: Server) {
        selectedServer = server
        // The "direct" and "new" ids keep the previous channel; any other server resets
        // selectedChannel to that server's default channel.
        if (server.id != "direct" && server.id != "new") {
            selectedChannel = MockDiscoruRepository.defaultChannel(server.id)
        }
        currentTab = MainTab.Servers
    }

    fun selectChannel(channel: Channel) {
        selectedChannel = channel
        channelDrawerOpen = false
    }

    fun selectDm(thread: DmThread) {
        selectedDm = thread
        currentTab = MainTab.Messages
        dmConversationOpen = true
    }

    fun joinVoice(channel: Channel = selectedChannel) {
        selectedChannel = channel
        voiceConnected = true
        // No history push here, so back from ActiveVoice returns to the last history entry, not
        // necessarily the screen shown before joining.
        currentScreen = DiscoruScreen.ActiveVoice
    }

    fun toggleMute() { muted = !muted }
    fun toggleDeafen() { deafened = !deafened }
    fun toggleVideo() { videoEnabled = !videoEnabled }

    fun stopScreenShare() {
        screenShareEnabled = false
        // Only these three screen-share screens are left; on any other screen, stopping the share
        // changes just the flag.
        if (currentScreen == DiscoruScreen.ScreenShareActive || currentScreen == DiscoruScreen.StreamViewer || currentScreen == DiscoruScreen.ScreenShareCountdown) {
            currentScreen = if (voiceConnected) DiscoruScreen.ActiveVoice else DiscoruScreen.Main
        }
    }

    fun stopVoice() {
        voiceConnected = false
        muted = false
        deafened = false
        videoEnabled = false
        screenShareEnabled = false
        callControlsOpen = false
        // All call flags are cleared first, then the view lands on Main's Servers tab without
        // touching history.
        currentScreen = DiscoruScreen.Main
        currentTab = MainTab.Servers
    }

    fun handleBack(): Boolean {
        // Each press closes at most one overlay, checked in this fixed order, and reports the
        // event as handled.
        if (messageActionsFor != null) { messageActionsFor = null; return true }
        if (attachmentSheetOpen) { attachmentSheetOpen = false; return true }
        if (emojiSheetOpen) { emojiSheetOpen = false; return true }
        if (callControlsOpen) { callControlsOpen = false; return true }
        if (serverMenuOpen) { serverMenuOpen = false; return true }
        if (detailsDrawerOpen) { detailsDrawerOpen = false; return true }
        // The channel drawer and DM conversation count only while Main shows their matching tab;
        // otherwise back falls through to history.
        if (channelDrawerOpen && currentScreen == DiscoruScreen.Main && currentTab == MainTab.Servers) {
            channelDrawerOpen = false
            return true
        }
        if (dmConversationOpen && currentScreen == DiscoruScreen.Main && currentTab == MainTab.Messages) {
            dmConversationOpen = false
            return true
        }
        if (history.isNotEmpty()) {
            currentScreen = history.removeAt(history.lastIndex)
            return true
        }
        // False means nothing was left to close or pop, so the caller should handle back itself.
        return false
    }
}
