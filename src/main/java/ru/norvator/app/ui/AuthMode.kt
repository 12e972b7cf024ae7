/*
 * Names the three authentication modes: Login, Register and Totp.
 */
package ru.norvator.app.ui

enum class AuthMode { Login, Register, Totp }
