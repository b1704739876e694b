/*
 * Gets and replaces the list of pending share requests kept as platforms.
 */
package app.share.api;

import java.util.List;

public interface ShareConfig {
    List<PendingSocialShareRequest> getPlatforms();

    void setPlatforms(List<PendingSocialShareRequest> list);
}
