/*
 * Serializable container pairing a network request with its callback, the MtopResponse once filled
 * in, and extra request context.
 */
package response;

import java.io.Serializable;

import network.ResponseCallback;
import network.NetworkRequest;

import mtopsdk.mtop.domain.MtopResponse;

import context.RequestContext;

public class ResponseHolder implements Serializable {

    /* 请求 */
    public NetworkRequest request;

    /* 回调 */
    public ResponseCallback callback;

    /* 返回值 */
    public MtopResponse response;

    /* 额外信息 */
    public RequestContext extra;

    /**
     * The response is not taken here, so it stays null until code assigns the public field.
     */
    public ResponseHolder(NetworkRequest request, ResponseCallback callback, RequestContext extra) {
        this.request = request;
        this.callback = callback;
        this.extra = extra;
    }

}
