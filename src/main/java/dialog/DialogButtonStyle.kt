package dialog

/** How an ActionDialog button is drawn: the emphasised action, or a plain one. */
enum class DialogButtonStyle {
    Primary,
    Secondary
}
