// Stand-in for the mtop gateway client's internals (Alibaba mtopsdk, not served on Maven), under
// the renamed package the repo's mtop copies import (fennofen/*, response/*, mtop/filter/*): a
// listener told of the response.
package listener;

public interface ResponseListener extends MtopListener {
}
