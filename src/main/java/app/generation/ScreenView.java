/*
 * Callbacks a screen view supplies: formatted strings, messages, flags and visibility, plus show,
 * hide, refresh, busy, dismiss, scroll and reset commands.
 */
package app.generation;

public interface ScreenView {
   String formatString(int resId, Object... formatArgs);

   void showMessage(String message);

   boolean isEnabled();

   boolean hasFlag(int flag);

   void hide();

   void show();

   void refresh();

   void setBusy(boolean busy);

   void dismiss();

   ContentVisibility getVisibility();

   void scrollToTop();

   void reset();
}
