package app.profile2

import app.download.ProfileTab

/** The Mine pager's pages, one per profile tab, in declaration order. */
internal val ProfileTabs: List<ProfileTab> = ProfileTab.entries
