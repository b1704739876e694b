package app.playback

/**
 * Navigation from the player's queue sheet. The sheet's callers pass null when the sheet has no
 * navigation target of its own.
 */
interface PlayerNavigation
