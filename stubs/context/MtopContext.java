// Stand-in for the mtop gateway client's internals (Alibaba mtopsdk, not served on Maven), under
// the renamed package the repo's mtop copies import (fennofen/*, response/*, mtop/filter/*): the
// state of one call as the filters see it.
package context;

import monitor.ResponseTrace;
import network.NetworkRequest;

public class MtopContext {
    public ResponseTrace trace = new ResponseTrace();
    public NetworkRequest networkRequest;
}
