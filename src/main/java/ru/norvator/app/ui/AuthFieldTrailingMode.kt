package ru.norvator.app.ui

/**
 * Internal, so the auth field and the login card share it.
 */
internal enum class AuthFieldTrailingMode { None, Clear, Password }
