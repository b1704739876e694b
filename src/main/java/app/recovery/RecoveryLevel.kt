package app.recovery

/**
 * Steps of the safeguard recovery ladder, mildest first; see [RecoveryLevelClassifier].
 */
enum class RecoveryLevel {
    LEVEL_1,
    LEVEL_2,
    LEVEL_3,
}
