// Stand-in for SecurityGuard (Alibaba wireless security, not served on Maven): the request-signing
// component (SecurityGuardManager in this folder never hands one out).
package com.alibaba.wireless.security.open.middletier;

import com.alibaba.wireless.security.open.SecException;

import java.util.HashMap;
import java.util.Map;

public interface IUnifiedSecurityComponent {
    void init(HashMap<String, Object> params) throws SecException;

    Map<String, String> getSecurityFactors(HashMap<String, Object> params) throws SecException;
}
