/*
 * Callbacks a settings view supplies: reads of title, sign-in state, account, region and
 * preferences, plus draft saving, refresh, logout, navigation, validation and clearing. The List
 * types are raw, so their elements are unchecked.
 */
package app.generation;

import app.download.ProfileTab;

import java.util.List;

public interface SettingsView {
   String formatString(int resId, Object... formatArgs);

   String getTitle();

   void bindModel(ProfileTab tab);

   boolean isSignedIn();

   String getAccountName();

   List getPlaylists(String key);

   String getRegion();

   Boolean getPreference(String key);

   void saveDraft(String draftId, List items, Boolean enabled);

   void refresh();

   void logout();

   void navigateTo(String destination);

   boolean isValid(String value);

   void clear();
}
