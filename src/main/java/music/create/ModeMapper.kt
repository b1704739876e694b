/*
 * Converts between GenerationMode and its uppercase wire string. Parsing trims and ignores case
 * and returns null for unknown text, while formatting covers every mode.
 */
package music.create

public fun String.toGenerationMode(): GenerationMode? = parseMode(this)

public fun GenerationMode.toWireValue(): String = formatMode(this)

/** The same conversions under the names stored preferences call them by. */
public object ModeMapper {
    public fun toWireValue(mode: GenerationMode): String = formatMode(mode)

    public fun fromWireValue(raw: String): GenerationMode? = parseMode(raw)
}

/**
 * Example: " streaming " becomes Streaming.
 */
private fun parseMode(raw: String): GenerationMode? =
    when (raw.trim().uppercase()) {
        "STANDARD" -> GenerationMode.Standard
        "STREAMING" -> GenerationMode.Streaming
        else -> null
    }

private fun formatMode(mode: GenerationMode): String =
    when (mode) {
        GenerationMode.Standard -> "STANDARD"
        GenerationMode.Streaming -> "STREAMING"
    }
