/*
 * Exception whose single string serves as both its message and displayMessage.
 */
package app.profile.ui

internal class AvatarSelectionException(val displayMessage: String) : Exception(displayMessage)
