package ru.norvator.app.ui

/**
 * Private to this file, so only code here can use it.
 */
private enum class AuthFieldTrailingMode { None, Clear, Password }
