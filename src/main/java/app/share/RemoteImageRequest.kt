/*
 * Holds an image URL and a hardware flag as a value type whose equals, hashCode and toString all
 * use both fields.
 */
package app.share

/** Request for a remote share image. */
public class RemoteImageRequest(
    public val imageUrl: String,
    public val allowHardware: Boolean,
) {
    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RemoteImageRequest) return false
        if (imageUrl != other.imageUrl) return false
        if (allowHardware != other.allowHardware) return false
        return true
    }

    public override fun hashCode(): Int {
        var result = imageUrl.hashCode()
        // Combines the two field hashes with the multiplier 31, so requests that equals treats as
        // equal always hash alike.
        result = 31 * result + allowHardware.hashCode()
        return result
    }

    public override fun toString(): String =
        "AndroidShareRemoteImageRequest(" +
            "imageUrl=$imageUrl, " +
            "allowHardware=$allowHardware" +
            ")"
}
