package app.share.api;

import java.util.List;

public interface ShareConfig {
    /**
     * Raw List: the element type isn't enforced, so callers must cast each entry.
     */
    List getPlatforms();

    void setPlatforms(List list);
}
