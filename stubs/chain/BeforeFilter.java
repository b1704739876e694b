// Stand-in for the mtop gateway client's internals (Alibaba mtopsdk, not served on Maven), under
// the renamed package the repo's mtop copies import (fennofen/*, response/*, mtop/filter/*): a step
// run before a call is sent; doBefore answers how to go on (e.g. "CONTINUE").
package chain;

import context.MtopContext;

public interface BeforeFilter {
    String getName();

    String doBefore(MtopContext mtopContext);
}
