/*
 * Builds a dynamic proxy listener whose every call goes to a ListenerInvocationHandler bound to
 * the request context and original listener.
 */
package fennofen;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import listener.CallbackListener;
import listener.MtopListener;
import listener.ResponseListener;
import request.RequestContext;

public abstract class ListenerProxyFactory {

    /**
     * 根据RequestContext,动态生成listener的代理对象
     * @param l origin listener
     */
    public static MtopListener createProxy(RequestContext context, MtopListener l) {
        // ResponseListener is always implemented; CallbackListener is added first only when the
        // API config asks for it.
        List<Class<?>> l2 = new ArrayList<>();
        if (context.apiConfig.useCallbackListener) l2.add(CallbackListener.class);
        l2.add(ResponseListener.class);
        Class<?>[] clazzList = l2.toArray(new Class<?>[l2.size()]);
        InvocationHandler ih = new ListenerInvocationHandler(context,l);

        // The proxy is defined in MtopListener's class loader.
        MtopListener listener = (MtopListener) Proxy.newProxyInstance(MtopListener.class.getClassLoader()
                ,clazzList,ih);
       return listener;
    }

}
