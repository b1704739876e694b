// Stand-in for the mtop gateway client's internals (Alibaba mtopsdk, not served on Maven), under
// the renamed package the repo's mtop copies import (fennofen/*, response/*, mtop/filter/*): the
// marker type of every mtop result listener.
package listener;

public interface MtopListener {
}
