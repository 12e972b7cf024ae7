/*
 * Turns Markdown-style chat text into plain display text plus a list of styled ranges over it. One
 * recursive parse walks the source left to right and writes into a single shared builder, so every
 * range uses absolute offsets in the final string. Quotes, headings and emphasis recurse into
 * their inner text and record their own range only after the inner call returns, so inner ranges
 * come before the enclosing ones in the list. The spoiler counter is shared across all levels and
 * numbers spoilers in the order they close.
 */
package ru.norvator.app.ui

internal fun formatNorvaTorMessage(
    source: String,
    users: Map<String, String> = emptyMap(),
    channels: Map<String, String> = emptyMap(),
): NorvaTorFormattedText {
    val builder = StringBuilder()
    val ranges = mutableListOf<NorvaTorTextRange>()
    // Next spoiler ordinal, stored as that range's value and bumped once per spoiler range.
    var spoiler = 0
    val link = Regex("""\[([^\]\n]{1,200})]\((https?://[^\s)]+)\)""", RegexOption.IGNORE_CASE)
    val mention = Regex("""<(@!?|#)([0-9]+)>""")
    val emoji = Regex("""<a?:([A-Za-z0-9_]+):[0-9]+>""")
    // Longer markers come first, so "***" is tried before "**" and "*". A triple marker yields two
    // ranges over the same span.
    val markers = listOf(
        "***" to listOf(NorvaTorTextStyle.Bold, NorvaTorTextStyle.Italic),
        "___" to listOf(NorvaTorTextStyle.Underline, NorvaTorTextStyle.Italic),
        "**" to listOf(NorvaTorTextStyle.Bold),
        "__" to listOf(NorvaTorTextStyle.Underline),
        "~~" to listOf(NorvaTorTextStyle.Strike),
        "||" to listOf(NorvaTorTextStyle.Spoiler),
        "*" to listOf(NorvaTorTextStyle.Italic),
        "_" to listOf(NorvaTorTextStyle.Italic),
    )
    fun add(start: Int, style: NorvaTorTextStyle, value: String = "") {
        // A range runs from start to the current end and is recorded only when something was
        // appended, so empty content gets no range.
        if (builder.length > start) ranges.add(NorvaTorTextRange(start, builder.length, style, value))
    }
    // Finds the next occurrence of the marker that is not escaped by an odd number of backslashes.
    fun closing(text: String, marker: String, from: Int): Int {
        var index = text.indexOf(marker, from)
        while (index >= 0) {
            var escapes = 0
            var cursor = index - 1
            while (cursor >= 0 && text[cursor] == '\\') {
                escapes += 1
                cursor -= 1
            }
            // Example: in x\*y* with marker *, the star at index 2 has one backslash before it and
            // is skipped, and the star at 4 is returned.
            if (escapes % 2 == 0) return index
            index = text.indexOf(marker, index + marker.length)
        }
        return -1
    }
    fun parse(text: String, depth: Int) {
        // Past twelve nested levels the rest is appended unparsed, which bounds the recursion.
        if (depth > 12) {
            builder.append(text)
            return
        }
        var i = 0
        while (i < text.length) {
            val lineStart = i == 0 || text[i - 1] == '\n'
            // A backslash before one of these characters outputs that character alone, so \*
            // prints a plain star.
            if (text[i] == '\\' && i + 1 < text.length && "\\`*_{}[]()#+-.!>|~".contains(text[i + 1])) {
                builder.append(text[i + 1])
                i += 2
                continue
            }
            if (text.startsWith("```", i)) {
                val end = closing(text, "```", i + 3)
                if (end >= 0) {
                    val raw = text.substring(i + 3, end)
                    val firstLine = raw.indexOf('\n')
                    val language = if (firstLine >= 0) raw.take(firstLine) else ""
                    // Example: ```kt\nval x\n``` gives raw kt\nval x\n. The first line, kt, fits
                    // the pattern and is dropped, and the trailing newline is removed, leaving val
                    // x. Without a closing fence, the text falls through to the later rules.
                    val code = if (firstLine >= 0 && language.matches(Regex("[A-Za-z0-9_+#. -]*"))) {
                        raw.substring(firstLine + 1)
                    } else raw
                    val start = builder.length
                    builder.append(code.removeSuffix("\n"))
                    add(start, NorvaTorTextStyle.Code)
                    i = end + 3
                    continue
                }
            }
            // The quote covers the rest of the line, and its range includes the bar prefix. i
            // stops at the newline, which the next pass appends as a plain character.
            if (lineStart && text.startsWith("> ", i)) {
                val end = text.indexOf('\n', i).let { if (it < 0) text.length else it }
                val start = builder.length
                builder.append("│ ")
                parse(text.substring(i + 2, end), depth + 1)
                add(start, NorvaTorTextStyle.Quote)
                i = end
                continue
            }
            if (lineStart && text[i] == '#') {
                // Example: ## Title has level 2 and yields Title with a Heading value of 2. Four
                // or more hashes, or no space after them, leave the hashes as plain text.
                val level = generateSequence(i) { it + 1 }.takeWhile { it < text.length && text[it] == '#' }.count()
                if (level in 1..3 && i + level < text.length && text[i + level] == ' ') {
                    val end = text.indexOf('\n', i).let { if (it < 0) text.length else it }
                    val start = builder.length
                    parse(text.substring(i + level + 1, end), depth + 1)
                    add(start, NorvaTorTextStyle.Heading, level.toString())
                    i = end
                    continue
                }
            }
            // This check runs before the emphasis markers, so a line-leading * followed by a space
            // becomes a bullet rather than italics.
            if (lineStart && (text.startsWith("- ", i) || text.startsWith("* ", i))) {
                builder.append("• ")
                i += 2
                continue
            }
            if (text[i] == '`') {
                val marker = if (text.startsWith("``", i)) "``" else "`"
                val end = closing(text, marker, i + marker.length)
                // Content must be non-empty; otherwise the backtick is handled by the later rules.
                if (end > i + marker.length) {
                    val start = builder.length
                    builder.append(text.substring(i + marker.length, end))
                    add(start, NorvaTorTextStyle.Code)
                    i = end + marker.length
                    continue
                }
            }
            // find searches forward, so the match is kept only if it starts exactly at i. The
            // label is appended unparsed, and the URL becomes the range value.
            val linkMatch = if (text[i] == '[') link.find(text, i)?.takeIf { it.range.first == i } else null
            if (linkMatch != null) {
                val start = builder.length
                builder.append(linkMatch.groupValues[1])
                add(start, NorvaTorTextStyle.Link, linkMatch.groupValues[2])
                i = linkMatch.range.last + 1
                continue
            }
            val mentionMatch = if (text[i] == '<') mention.find(text, i)?.takeIf { it.range.first == i } else null
            if (mentionMatch != null) {
                val id = mentionMatch.groupValues[2]
                val start = builder.length
                // Example: <#42>, with channels mapping 42 to general, prints #general with a
                // Channel range valued 42. An unknown id prints as #42.
                if (mentionMatch.groupValues[1] == "#") {
                    builder.append('#').append(channels[id] ?: id)
                    add(start, NorvaTorTextStyle.Channel, id)
                } else {
                    builder.append('@').append(users[id] ?: id)
                    add(start, NorvaTorTextStyle.User, id)
                }
                i = mentionMatch.range.last + 1
                continue
            }
            val emojiMatch = if (text[i] == '<') emoji.find(text, i)?.takeIf { it.range.first == i } else null
            if (emojiMatch != null) {
                // Custom emoji show as :name: and get no range.
                builder.append(':').append(emojiMatch.groupValues[1]).append(':')
                i = emojiMatch.range.last + 1
                continue
            }
            if (text.startsWith("https://", i, ignoreCase = true) || text.startsWith("http://", i, ignoreCase = true)) {
                // The URL stops at whitespace or at any of < > | * `. The first index is always
                // included, because the text starts with the scheme there.
                val end = generateSequence(i) { it + 1 }.takeWhile { it < text.length && !text[it].isWhitespace() && text[it] !in "<>|*`" }.last() + 1
                // Trailing punctuation and unbalanced closing parentheses are not part of the URL.
                val url = text.substring(i, end).trimEnd('.', ',', ';', '!', '?', ']').let { raw ->
                    var value = raw
                    while (value.endsWith(')') && value.count { it == ')' } > value.count { it == '(' }) value = value.dropLast(1)
                    value
                }
                val start = builder.length
                builder.append(url)
                add(start, NorvaTorTextStyle.Link, url)
                // Advancing by the trimmed length leaves the removed punctuation to be output as
                // ordinary text.
                i += url.length
                continue
            }
            var matched = false
            for ((marker, styles) in markers) {
                if (!text.startsWith(marker, i)) continue
                // An underscore right after a letter or digit is not a marker, so snake_case words
                // stay intact.
                if (marker.startsWith('_') && i > 0 && text[i - 1].isLetterOrDigit()) continue
                val end = closing(text, marker, i + marker.length)
                // The content must be non-empty and, except for spoilers, must not begin with
                // whitespace right after the opening marker; otherwise the next marker is tried.
                if (end <= i + marker.length || (marker != "||" && text[i + marker.length].isWhitespace())) continue
                val start = builder.length
                parse(text.substring(i + marker.length, end), depth + 1)
                // Spoiler ordinals are assigned after the inner parse, so a spoiler nested inside
                // another one gets the lower number.
                styles.forEach { style -> add(start, style, if (style == NorvaTorTextStyle.Spoiler) (spoiler++).toString() else "") }
                i = end + marker.length
                matched = true
                break
            }
            if (!matched) {
                // No rule matched, so the single character is copied through and the scan moves on
                // by one.
                builder.append(text[i])
                i += 1
            }
        }
    }
    // Parsing starts at depth zero, and the whole built string is returned with the ranges
    // collected along the way.
    parse(source, 0)
    return NorvaTorFormattedText(builder.toString(), ranges)
}
