/*
 * Supplies formatted resource strings, a title and access settings.
 */
package app.generation;

import app.navigation.AccessLevel;

public interface StringProvider {
   String formatString(int resId, Object... formatArgs);

   String getTitle();

   AccessLevel getSettings();
}
