package app.download

/** The subscription hub's two sections: membership plans and credit packs. */
enum class ActiveTab {
    MEMBERSHIP,
    CREDITS,
}
