// Stand-in for SecurityGuard (Alibaba wireless security, not served on Maven): the flow-control
// component (SecurityGuardManager in this folder never hands one out).
package com.alibaba.wireless.security.open.middletier.fc;

import android.content.Context;

import com.alibaba.wireless.security.open.SecException;

import java.util.ArrayList;
import java.util.HashMap;

public interface IFCComponent {
    enum ResponseHeaderType {
        KVL
    }

    void setUp(Context context, HashMap<String, Object> params) throws SecException;

    boolean needFCProcessOrNot(int type, HashMap<String, ArrayList<String>> headers, ResponseHeaderType headerType)
            throws SecException;

    void processFCContent(int type, HashMap<String, ArrayList<String>> headers, IFCActionCallback callback,
                          ResponseHeaderType headerType) throws SecException;

    String getFCPluginVersion() throws SecException;
}
