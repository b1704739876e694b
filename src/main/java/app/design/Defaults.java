/*
 * Empty singleton with a private constructor; INSTANCE is its only member.
 */
package app.design;

public final class Defaults {

    public static final Defaults INSTANCE = new Defaults();

    private Defaults() {
    }
}
