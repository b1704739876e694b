package config

/** Who decides whether the safeguard runs: the Orange flag, or a local override either way. */
enum class SafeguardMode {
    FOLLOW_ORANGE,
    FORCE_ON,
    FORCE_OFF,
}
