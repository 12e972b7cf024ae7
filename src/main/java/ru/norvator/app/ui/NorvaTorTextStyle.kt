package ru.norvator.app.ui

/**
 * The styles a NorvaTorTextRange can apply, one style per range.
 */
enum class NorvaTorTextStyle {
    Bold,
    Italic,
    Underline,
    Strike,
    Code,
    Quote,
    Heading,
    Link,
    Spoiler,
    User,
    Channel,
}
