package app.analytics2

/**
 * Page names the analytics events know: the AEM page names of the app's screens and the membership
 * pages.
 */
internal object PageRegistry {
    val pages: Set<String> = setOf(
        "feeds_recommend",
        "explore",
        "create_song",
        "create_lyrics",
        "create_inspiration",
        "creation_result",
        "message_center",
        "profile_self",
        "collection_detail",
        "player",
        "lyrics_detail",
        "subscription_hub",
        "membership_hub",
        "credits_hub",
        "login",
        "login_verify",
        "profile_edit",
        "activity_landing",
    )
}
