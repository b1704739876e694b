// Stand-in for the AES autolog SDK's page record (com.alibaba.aes.AESPageObject; the SDK is not
// served on Maven): one tracked page with its id, key, PV id and auto-PV/leave state.
package com.alibaba.aes;

import java.lang.ref.Reference;
import java.util.UUID;

public class AESPageObject {
    /** The page name: what AES reports as the page id. */
    public String pageId;
    /** The page name plus the page object's hash code. */
    public String pageKey;
    public boolean isAutoPV;
    public boolean isAutoLeave;
    /** 0 new, 10 PV sent, 20 leave sent. */
    public int pageState;
    public Reference<Object> pageRef;
    public String pvId;

    public AESPageObject(String pageId, String pageKey) {
        this.pageId = pageId;
        this.pageKey = pageKey;
    }

    /** A fresh PV id for the next visit of this page. */
    public void updatePvId() {
        pvId = UUID.randomUUID().toString();
        pageState = 0;
    }
}
