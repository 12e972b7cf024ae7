/*
 * Holds a user's profile: name, username, status and about text.
 */
package ru.norvator.app.data

data class ProfileModel(val name: String, val username: String, val status: String, val about: String)
