// Stand-in for Orange remote config (Alibaba, not served on Maven): told when a namespace's values
// change; args is a copy of the namespace's values after the change.
package com.taobao.orange;

import java.util.Map;

public interface OConfigListener {
    void onConfigUpdate(String namespace, Map<String, String> args);
}
