// Stand-in for UT analytics (Alibaba User Track, not served on Maven): a page that names itself for
// page tracking.
package com.ut.mini;

import java.util.Map;

public interface IUTPageTrack {
    String getPageName();

    String getReferPage();

    Map<String, String> getPageProperties();
}
