/*
 * Empty abstract class with no members; it cannot be instantiated directly.
 */
package core;

public abstract class Marker {
}
