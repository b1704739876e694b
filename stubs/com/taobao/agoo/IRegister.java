// Stand-in for the Agoo push SDK (not served on Maven): the result of TaobaoRegister.register.
package com.taobao.agoo;

public abstract class IRegister {
    public abstract void onSuccess(String deviceToken);

    public void onFailure(String errCode, String errDesc) {
    }
}
