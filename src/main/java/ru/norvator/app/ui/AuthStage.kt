/*
 * Lists the five auth stages, with registration split into contact and profile steps.
 */
package ru.norvator.app.ui

enum class AuthStage { Welcome, Login, RegisterContact, RegisterProfile, Totp }
