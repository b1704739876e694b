/*
 * Callback listener that only keeps a request context and the listener it wraps.
 */
package fennofen;

import listener.CallbackListener;
import listener.MtopListener;
import request.RequestContext;

class DefaultListener extends ListenerHolder implements CallbackListener{

    public DefaultListener(RequestContext context, MtopListener listener) {
        super(context, listener);
    }


}
