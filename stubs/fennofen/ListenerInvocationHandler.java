// Stand-in for the mtop gateway client's internals (Alibaba mtopsdk, not served on Maven), under
// the renamed package the repo's mtop copies import (fennofen/*, response/*, mtop/filter/*):
// dispatches calls made on a listener proxy (ListenerProxyFactory) to the app's listener when it
// implements the called method, else ignores them.
package fennofen;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import listener.MtopListener;
import request.RequestContext;

public class ListenerInvocationHandler implements InvocationHandler {
    private final RequestContext context;
    private final MtopListener listener;

    public ListenerInvocationHandler(RequestContext context, MtopListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
        }
        if (listener != null && method.getDeclaringClass().isInstance(listener)) {
            return method.invoke(listener, args);
        }
        return null;
    }
}
