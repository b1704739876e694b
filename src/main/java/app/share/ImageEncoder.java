/*
 * Encodes what a Renderer produces into a byte array, using a caller-chosen quality value.
 */
package app.share;

public interface ImageEncoder {
    byte[] encode(Renderer renderer, int quality);
}
