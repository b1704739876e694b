/*
 * Times each phase of an OkHttp call (DNS, TCP connect, TLS, request headers and body, first
 * response byte, response body) and copies the durations into a RequestStatistic when one was
 * supplied. Every callback reads the clock, subtracts the shared lastMillis cursor left by the
 * previous event, and then moves the cursor forward, so each duration covers only the gap since
 * the preceding callback. The cursor is reset on callStart, connectionAcquired and
 * requestHeadersStart. Sent byte counts and download bandwidth go into a separate JSONObject, and
 * each log line is tagged with a per-listener sequence number.
 */
package anet.channel.session.okhttpsdk;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import anet.channel.statist.RequestStatistic;
import anet.channel.util.ALog;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpSDKEventListener extends EventListener {

    private static final String TAG = "awcn.OkHttpSDKEventListener";

    /**
     * Tag passed to every log call, so that lines from one call can be grouped together.
     */
    private String seqNo;
    private RequestStatistic rs;


    /**
     * Lets only the first callEnd record allTime; a repeated callEnd returns before touching any
     * timing.
     */
    private AtomicBoolean hasEnd = new AtomicBoolean(false);

    /**
     * Shared by all instances, so each listener built by the one-argument constructor gets a
     * distinct suffix: okhttpsdk.1, okhttpsdk.2, and so on.
     */
    private static AtomicInteger id = new AtomicInteger(0);

    /**
     * lastMillis is the running cursor that the phase durations are measured from. waitDnsTime and
     * waitConnectTime are only logged and are never copied into the statistic.
     */
    long dnsTime, waitDnsTime, tcpTime, sslTime, requestHeaderTime, requestBodyTime, firstByteTime, allByteTime,
        allTime, waitConnectTime, connRetryTime, lastMillis, callStartMillis;
    int connFailCnt = 0;
    /**
     * Holds sendBytes (request header bytes plus body bytes) and bandwidth (response body bytes
     * per second).
     */
    JSONObject result = new JSONObject();


    public OkHttpSDKEventListener(RequestStatistic rs) {
        super();
        this.rs = rs;
        this.seqNo = "okhttpsdk" + "." + id.incrementAndGet();
    }

    /**
     * Uses the caller's sequence number as given and leaves the shared counter unchanged.
     */
    public OkHttpSDKEventListener(RequestStatistic rs, String seqNo) {
        this.rs = rs;
        this.seqNo = seqNo;
    }

    @Override
    public void callEnd(Call call) {
        super.callEnd(call);
        if (!hasEnd.compareAndSet(false, true)) {
            return;
        }
        long end = System.currentTimeMillis();
        // Measured from callStartMillis rather than lastMillis, so allTime covers the whole call.
        allTime = end - callStartMillis;
        ALog.d(TAG, "callEnd: allTime " + allTime, seqNo);

        lastMillis = end;
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        super.callFailed(call, ioe);
        // Not guarded by hasEnd, so a failure always overwrites allTime.
        allTime = System.currentTimeMillis() - callStartMillis;
        ALog.d(TAG, "callFailed: allTime " + allTime, seqNo);
    }

    @Override
    public void callStart(Call call) {
        super.callStart(call);
        long start = System.currentTimeMillis();
        ALog.d(TAG, "callStart", seqNo);

        lastMillis = start;
        // Both the cursor and the call start are set here, so the first phase, for example DNS, is
        // measured from the start of the call.
        callStartMillis = System.currentTimeMillis();
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);
        long end = System.currentTimeMillis();
        // sslTime is still 0 when no TLS handshake has finished on this listener. The connect is
        // then plain TCP, and tcpTime spans connectStart to connectEnd. With TLS,
        // secureConnectStart already set tcpTime before the handshake, and secureConnectEnd set
        // sslTime, so that value is kept. Example: connectStart at 100 and connectEnd at 140 with
        // no TLS gives tcpTime 40.
        if (sslTime == 0) {
            tcpTime = end - lastMillis;
            ALog.d(TAG, "connectEnd: tcpTime " + tcpTime, seqNo);
            if (rs != null) {
                rs.okhttpTcpTime = tcpTime;
            }
        } else {
            ALog.d(TAG, "connectEnd", seqNo);
        }
        lastMillis = end;

    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
        long connEnd = System.currentTimeMillis();
        connFailCnt++;
        // Each failed attempt adds its own duration to connRetryTime. For example, attempts taking
        // 30 and 50 ms give connFailCnt 2 and connRetryTime 80, and both totals are copied into
        // the statistic after every failure.
        long currConnectTime = connEnd - lastMillis;
        connRetryTime += currConnectTime;
        ALog.d(TAG, "connectFailed", seqNo, "connFailCnt ", connFailCnt, "currConnectTime", currConnectTime, "connRetryTime", connRetryTime);
        if (rs != null) {
            rs.okhttpConnRetryTime = connRetryTime;
            rs.okhttpConnFailCnt = connFailCnt;
        }
        lastMillis = connEnd;
    }

    @SuppressLint("NewApi")
    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        super.connectStart(call, inetSocketAddress, proxy);
        long start = System.currentTimeMillis();
        // Gap between the previous event (usually dnsEnd) and the start of this connect.
        waitConnectTime = start - lastMillis;
        ALog.d(TAG, "connectStart: waitConnectTime " + waitConnectTime, seqNo);
        lastMillis = start;
    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {
        super.connectionAcquired(call, connection);
        Socket socket = connection.socket();
        // The peer IP is recorded only for TLS sockets that have a session; plain sockets leave
        // rs.ip unchanged.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            SSLSession sslSession = sslSocket.getSession();
            if (sslSession != null) {
                String ip = "";
                if (rs != null && socket.getInetAddress() != null && !TextUtils.isEmpty(socket.getInetAddress().getHostAddress())) {
                    rs.ip = socket.getInetAddress().getHostAddress();
                    ip = rs.ip;
                }
                ALog.d(TAG, "connectionAcquired: " + sslSession.toString(), seqNo, "ip", ip);
            }
        }
        // Restarts the cursor whether the connection is new or pooled, so later request timing
        // does not include connect time.
        lastMillis = System.currentTimeMillis();
    }

    @Override
    public void connectionReleased(Call call, Connection connection) {
        super.connectionReleased(call, connection);
        Socket socket = connection.socket();
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            SSLSession sslSession = sslSocket.getSession();
            if (sslSession != null) {
                ALog.d(TAG, "connectionReleased: " + sslSession.toString(), seqNo);
            }
        }
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        super.dnsEnd(call, domainName, inetAddressList);
        long dnsEnd = System.currentTimeMillis();
        dnsTime = dnsEnd - lastMillis;
        ALog.d(TAG, "dnsEnd: dnsTime " + dnsTime, seqNo);
        if (rs != null) {
            rs.okhttpDNSTime = dnsTime;
        }
        lastMillis = dnsEnd;
    }

    @Override
    public void dnsStart(Call call, String domainName) {
        super.dnsStart(call, domainName);
        long start = System.currentTimeMillis();
        waitDnsTime = start - lastMillis;
        ALog.d(TAG, "dnsStart: waitDns " + (start - lastMillis), seqNo);
        lastMillis = start;
    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        super.requestBodyEnd(call, byteCount);
        long end = System.currentTimeMillis();
		try {
			// Adds the body bytes to the header count stored by requestHeadersEnd. Any failure of
			// the read or sum is caught so that statistics never break the request.
			result.put("sendBytes", result.getIntValue("sendBytes") + byteCount);
		} catch (Throwable ignored){
			//转换异常，不crash主流程
		}
        requestBodyTime = end - lastMillis;
        ALog.d(TAG, "requestBodyEnd: requestBodyTime " + requestBodyTime, seqNo);
        if (rs != null) {
            rs.okhttpRequestBodyTime = requestBodyTime;
        }
        lastMillis = end;
    }

    @Override
    public void requestBodyStart(Call call) {
        super.requestBodyStart(call);

        ALog.d(TAG, "requestBodyStart", seqNo);
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        super.requestHeadersEnd(call, request);
        long end = System.currentTimeMillis();
        // Overwrites, rather than adds to, any earlier value, so sendBytes starts again from the
        // header size of this request.
        result.put("sendBytes", request.headers().byteCount());
        requestHeaderTime = end - lastMillis;
        ALog.d(TAG, "requestHeadersEnd: requestHeaderTime " + requestHeaderTime, seqNo);
        if (rs != null) {
            rs.okhttpRequestHeaderTime = requestHeaderTime;
        }
        lastMillis = end;
    }

    @Override
    public void requestHeadersStart(Call call) {
        super.requestHeadersStart(call);
        // Starts header timing from here and ignores the idle time since the connection was
        // acquired.
        lastMillis = System.currentTimeMillis();
        ALog.d(TAG, "requestHeadersStart", seqNo);
    }


    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        super.responseBodyEnd(call, byteCount);
        long end = System.currentTimeMillis();
        allByteTime = end - lastMillis;
        ALog.d(TAG, "responseBodyEnd: byteCount " + byteCount + ", allByteTime " + allByteTime, seqNo);
        // Bytes per second computed with float arithmetic from the same interval as allByteTime.
        // Example: 50000 bytes in 200 ms gives 50000 * 1000 / 200 = 250000.
        result.put("bandwidth", byteCount * 1000F / (end - lastMillis));
        if (rs != null) {
            rs.okhttpAllByteTime = allByteTime;
            rs.rspEnd = System.currentTimeMillis();
        }
        lastMillis = end;
    }

    @Override
    public void responseBodyStart(Call call) {
        super.responseBodyStart(call);
        ALog.d(TAG, "responseBodyStart", seqNo);
    }


    @Override
    public void responseHeadersEnd(Call call, Response response) {
        super.responseHeadersEnd(call, response);
        // The header value defaults to an empty string when it is missing, so logging never sees
        // null.
        String traceId = response.header("eagleeye-traceid", "");
        ALog.d(TAG, "responseHeadersEnd", seqNo, "code", response.code(), "protocol", response.protocol(), "traceId", traceId);

    }

    @Override
    public void responseHeadersStart(Call call) {
        super.responseHeadersStart(call);
        long end = System.currentTimeMillis();
        // Server wait time, measured from the end of the request headers or body, whichever came
        // last.
        firstByteTime = end - lastMillis;
        ALog.d(TAG, "responseHeadersStart: firstByteTime " + firstByteTime, seqNo);
        if (rs != null) {
            rs.okhttpFirstByteTime = firstByteTime;
            rs.rspStart = System.currentTimeMillis();
            // Computed from the statistic's own sendEnd, which this listener never sets, rather
            // than from lastMillis.
            rs.firstDataTime = rs.rspStart - rs.sendEnd;
        }
        lastMillis = end;
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        super.secureConnectEnd(call, handshake);
        long sslEnd = System.currentTimeMillis();
        sslTime = sslEnd - lastMillis;
        ALog.d(TAG, "secureConnectEnd: sslTime " + sslTime, seqNo);
        if (rs != null) {
            rs.okhttpSlsTime = sslTime;
        }
        lastMillis = sslEnd;
    }

    @Override
    public void secureConnectStart(Call call) {
        super.secureConnectStart(call);
        long sslStart = System.currentTimeMillis();
        // The time from connectStart to the start of the handshake is the TCP part of the connect.
        // connectEnd later keeps this value because sslTime will then be non-zero.
        tcpTime = sslStart - lastMillis;
        ALog.d(TAG, "secureConnectStart: tcpTime " + tcpTime, seqNo);
        if (rs != null) {
            rs.okhttpTcpTime = tcpTime;
        }
        lastMillis = sslStart;
    }
}
