/*
 * Renders a chat message string as styled, tappable Compose text. `formatNorvaTorMessage` turns
 * the raw content into plain text plus styled ranges. A remembered set of revealed spoiler values
 * decides which spoiler ranges are masked. The annotated string is rebuilt from the parsed result,
 * that set and the color scheme. Taps are resolved against the same ranges: a hidden spoiler is
 * revealed first, then a link, user or channel acts, and otherwise a revealed spoiler is hidden
 * again.
 */
package ru.norvator.app.ui

import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp

/**
 * Static local: the default instance applies when nothing is provided, and changing the provided
 * value recomposes the whole subtree below it.
 */
val LocalNorvaTorMessageReferences =
    staticCompositionLocalOf { NorvaTorMessageReferences() }

@Composable
fun NorvaTorRichText(
    content: String,
    modifier: Modifier = Modifier
) {
    val references = LocalNorvaTorMessageReferences.current
    val uriHandler = LocalUriHandler.current
    val colors = MaterialTheme.colorScheme

    // Keyed on the user and channel lists too, so mentions are resolved again when those lists
    // change.
    val formatted = remember(content, references.users, references.channels) {
        formatNorvaTorMessage(content, references.users, references.channels)
    }
    // Spoilers are tracked by their value string, so ranges sharing a value reveal together;
    // keying on content resets all spoilers to hidden for a new message.
    val revealedSpoilers = remember(content) { mutableStateOf(emptySet<String>()) }

    val annotated = remember(formatted, revealedSpoilers.value, colors) {
        buildAnnotatedString {
            val spoilers = formatted.ranges
                .filter { it.style == NorvaTorTextStyle.Spoiler && it.value !in revealedSpoilers.value }
            // Hide unrevealed spoiler text behind block characters, keeping line breaks
            val maskedText = formatted.text.toCharArray()
            spoilers.forEach { spoiler ->
                for (index in spoiler.start until spoiler.end) {
                    // Replacing characters one for one keeps the text length, so every range
                    // offset stays valid; newlines are kept so line breaks do not move.
                    if (maskedText[index] != '\n') maskedText[index] = '\u2587'
                }
            }
            append(String(maskedText))
            formatted.ranges.forEach { range ->
                when (range.style) {
                    NorvaTorTextStyle.Bold -> addStyle(SpanStyle(fontWeight = FontWeight.Bold), range.start, range.end)
                    NorvaTorTextStyle.Italic -> addStyle(SpanStyle(fontStyle = FontStyle.Italic), range.start, range.end)
                    NorvaTorTextStyle.Underline -> addStyle(SpanStyle(textDecoration = TextDecoration.Underline), range.start, range.end)
                    NorvaTorTextStyle.Strike -> addStyle(SpanStyle(textDecoration = TextDecoration.LineThrough), range.start, range.end)
                    NorvaTorTextStyle.Code -> addStyle(SpanStyle(fontFamily = FontFamily.Monospace, fontSize = 14.sp, background = colors.surfaceVariant), range.start, range.end)
                    NorvaTorTextStyle.Quote -> addStyle(SpanStyle(color = colors.onSurfaceVariant), range.start, range.end)
                    // Size is 24 minus twice the level in value, e.g. level 1 gives 22sp and level
                    // 3 gives 18sp; a non-numeric value counts as level 1.
                    NorvaTorTextStyle.Heading -> addStyle(SpanStyle(fontWeight = FontWeight.Bold, fontSize = (24 - ((range.value.toIntOrNull() ?: 1) * 2)).sp), range.start, range.end)
                    NorvaTorTextStyle.Link -> addStyle(SpanStyle(color = colors.primary, textDecoration = TextDecoration.Underline), range.start, range.end)
                    NorvaTorTextStyle.User,
                    NorvaTorTextStyle.Channel -> addStyle(SpanStyle(color = colors.primary, background = colors.primaryContainer), range.start, range.end)
                    NorvaTorTextStyle.Spoiler -> addStyle(SpanStyle(background = colors.surfaceVariant), range.start, range.end)
                }
            }
            // Added after the per-range styles so it overrides them; text colour equals the
            // background, so hidden spoilers show as solid blocks.
            spoilers.forEach { spoiler ->
                addStyle(
                    style = SpanStyle(
                        color = colors.onSurfaceVariant,
                        background = colors.onSurfaceVariant
                    ),
                    start = spoiler.start,
                    end = spoiler.end
                )
            }
        }
    }

    ClickableText(
        text = annotated,
        modifier = modifier,
        style = MaterialTheme.typography.bodyLarge.copy(color = colors.onSurface),
        onClick = { position ->
            val candidates = formatted.ranges.filter { position >= it.start && position < it.end }
            val spoiler = candidates.firstOrNull {
                // A still-hidden spoiler takes priority over any link or mention under the same
                // position, so the first tap only reveals.
                it.style == NorvaTorTextStyle.Spoiler && it.value !in revealedSpoilers.value
            }
            if (spoiler != null) {
                // Changing the set rebuilds the annotated text through the remember key.
                revealedSpoilers.value = revealedSpoilers.value + spoiler.value
                return@ClickableText
            }

            val clickable = candidates.firstOrNull {
                // Links, users and channels win over a revealed spoiler overlapping them.
                it.style == NorvaTorTextStyle.Link ||
                    it.style == NorvaTorTextStyle.User ||
                    it.style == NorvaTorTextStyle.Channel
            } ?: candidates.firstOrNull { it.style == NorvaTorTextStyle.Spoiler }?.also { revealed ->
                revealedSpoilers.value = revealedSpoilers.value - revealed.value
                // Tapping a revealed spoiler with nothing else under it hides it again; this
                // return leaves the whole click handler.
                return@ClickableText
            } ?: return@ClickableText

            when (clickable.style) {
                // Failures from opening the URI are caught and ignored.
                NorvaTorTextStyle.Link -> runCatching { uriHandler.openUri(clickable.value) }
                NorvaTorTextStyle.User -> references.onUserClick(clickable.value)
                NorvaTorTextStyle.Channel -> references.onChannelClick(clickable.value)
                else -> Unit
            }
        }
    )
}
