// Stand-in for Orange remote config (Alibaba, not served on Maven): the HttpURLConnection-based
// connection type; only its Class object is used (GlobalOrange.netConnection).
package com.taobao.orange.impl;

public class HurlNetConnection {
}
