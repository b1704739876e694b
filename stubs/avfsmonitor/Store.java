// Stand-in for alivfs internals (Alibaba virtual file system SDK, not served on Maven), under the
// renamed package the repo's alivfs copies import (app/cache*, avfs/*, channel/*, bridge/*): the
// cache-change listener (the same type as dg.Store, under a second renamed name).
package avfsmonitor;

public abstract class Store extends dg.Store {
}
