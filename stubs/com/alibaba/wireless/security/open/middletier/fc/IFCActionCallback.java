// Stand-in for SecurityGuard (Alibaba wireless security, not served on Maven): how the flow-control
// component answers processFCContent.
package com.alibaba.wireless.security.open.middletier.fc;

import java.util.HashMap;

public interface IFCActionCallback {
    void onAction(long id, FCAction.FCMainAction action, long subActions, HashMap<Object, Object> extras);

    void onPreAction(long id, boolean showChallengeUi);
}
