/*
 * Callbacks an editor view supplies: formatted strings, title, editability, save state, flags,
 * settings and status, plus setters for listener, mode and timestamp and a save trigger. No
 * behaviour is defined here.
 */
package app.generation;

import app.download.ProfileTab;
import app.navigation.AccessLevel;
import app.navigation.PendingAction;
import music.create.StreamingGenerationPolicy;

public interface EditorView {
   String formatString(int resId, Object... formatArgs);

   String getTitle();

   void setTitle(String title);

   boolean isEditable();

   void bindModel(ProfileTab tab);

   AccessLevel getSettings();

   boolean isSaving();

   boolean hasFlag(int flag);

   void setListener(PendingAction action);

   StreamingGenerationPolicy getStatus();

   boolean isReady();

   void setMode(int mode);

   void save();

   void setTimestamp(long timestamp);
}
