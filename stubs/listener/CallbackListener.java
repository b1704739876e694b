// Stand-in for the mtop gateway client's internals (Alibaba mtopsdk, not served on Maven), under
// the renamed package the repo's mtop copies import (fennofen/*, response/*, mtop/filter/*): a
// listener told through callbacks.
package listener;

public interface CallbackListener extends MtopListener {
}
