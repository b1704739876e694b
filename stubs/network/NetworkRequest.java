// Stand-in for the mtop gateway client's internals (Alibaba mtopsdk, not served on Maven), under
// the renamed package the repo's mtop copies import (fennofen/*, response/*, mtop/filter/*): the
// network request of a call.
package network;

import java.util.HashMap;
import java.util.Map;

public class NetworkRequest {
    public final Map<String, String> headers = new HashMap<>();
    public String statValue;
    public Map<String, String> statExtra;
    public String requestKey;
}
