/*
 * Holds one mutable, process-wide int flag that starts at zero.
 */
package sdk.stat;

public abstract class StatFlags {
  public static int enabled = 0;
}
