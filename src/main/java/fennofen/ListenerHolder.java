/*
 * Base that keeps one request's context and target listener for subclasses that forward events.
 */
package fennofen;

import listener.MtopListener;
import request.RequestContext;

abstract class ListenerHolder {

    protected MtopListener listener;

    protected RequestContext context;

    protected ListenerHolder(RequestContext context, MtopListener listener) {
        this.context = context;
        this.listener = listener;
    }
}
