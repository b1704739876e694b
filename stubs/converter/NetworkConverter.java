// Stand-in for the mtop gateway client's internals (Alibaba mtopsdk, not served on Maven), under
// the renamed package the repo's mtop copies import (fennofen/*, response/*, mtop/filter/*): builds
// the network request of a call.
package converter;

import context.MtopContext;
import network.NetworkRequest;

public interface NetworkConverter {
    NetworkRequest convert(MtopContext mtopContext);
}
