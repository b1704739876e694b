package dialog

/** Where in its item a keyed DeveloperInteraction lands when the item is scrolled to. */
enum class Anchor {
    Start,
    Center,
    End
}
