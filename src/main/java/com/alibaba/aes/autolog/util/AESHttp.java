/*
 * Sends an analytics query for element-path statistics to the configured query URL, using the
 * WebView cookie store for the session. queryXPath builds the body with createSchema, then request
 * posts it over HTTPS. request copies a returned Set-Cookie value back into CookieManager and
 * yields the response text or null. The single instance comes from a holder class and is created
 * on the first instance() call.
 */
package com.alibaba.aes.autolog.util;

import android.util.Log;
import android.webkit.CookieManager;

import com.alibaba.aes.AEMSystemConfig;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class AESHttp {

    public static final String TAG = "AESHttp";

    private static final String METHOD = "POST";

    /**
     * Template query with two indicators, five dimensions, an OS filter, a row limit and a
     * descending order. createSchema parses it anew on every call, so the filters it appends never
     * pile up across queries.
     */
    private final String XPATH_QUERY_SCHEMA = "{\"indicators\":[\"autolog_uv\",\"autolog_pv\"],\"dimensions\":[\"autolog_xpath_st\",\"autolog_key\",\"autolog_alias\",\"autolog_container\",\"autolog_alias_id\"],\"filters\":[\"and\",{\"key\":\"os\",\"operator\":\"=\",\"value\":\"Android\"},],\"limit\":[0,1000],\"orders\":[{\"key\":\"autolog_uv\",\"type\":\"indicator\",\"order\":\"desc\"}],\"dataType\":\"raw\",\"cache\":false}";

    public static AESHttp instance() {

        return SingletonHolder.INSTANCE;
    }

    /**
     * The holder class is initialized only when instance() first touches it, so INSTANCE is built
     * once and lazily without explicit locking.
     */
    private static class SingletonHolder {

        private static final AESHttp INSTANCE = new AESHttp();
    }

    /**
     * 代码内部调用检查cookie
     */
    private void debugPrintCookie(){
        Log.d(TAG, "aabbcc cookies:" + CookieManager.getInstance().getCookie(AEMSystemConfig.getAEMUrl()));
    }

    /**
     * timeBucket needs at least two entries: [0] and [1] become the bounds of a ds "between"
     * filter. For example, {"a","b"} yields value ["a","b"]. The filters array ends up as "and",
     * the os filter, then ds, pid and page_id.
     */
    private String createSchema(String[] timeBucket, String pid, String pageId) {
        JSONObject schema = JSON.parseObject(XPATH_QUERY_SCHEMA);

        JSONArray filters = schema.getJSONArray("filters");

        JSONObject dt = JSON.parseObject("{\"key\":\"ds\",\"operator\":\"between\",\"value\":[\"" + timeBucket[0] + "\",\"" + timeBucket[1] + "\"]}");
        JSONObject parsePid = JSON.parseObject("{\"key\":\"pid\",\"operator\":\"=\",\"value\":\"" + pid + "\"}");
        JSONObject parsePageId = JSON.parseObject("{\"key\":\"page_id\",\"operator\":\"=\",\"value\":\"" + pageId + "\"}");
        filters.add(dt);
        filters.add(parsePid);
        filters.add(parsePageId);

        JSONObject root = new JSONObject();

        // The schema is stored as a string value, so the request body is JSON carrying the whole
        // query as escaped JSON text in its "schema" field.
        root.put("schema", schema.toString());

        return root.toString();
    }

    /**
     * Returns null when request throws an IOException or itself yields null.
     */
    public String queryXPath(String[] timeBucket, String pid, String pageId) {
        String body = createSchema(timeBucket, pid, pageId);
        try {
            return request(body);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private String request(String body) throws IOException {
        URL url = new URL(AEMSystemConfig.getAEMQueryUrl());
        // Redirects are turned off below, so a redirect response comes back as a non-200 status
        // with its Location header instead of being followed.
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
        urlConnection.setRequestMethod(METHOD);
        urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        urlConnection.setRequestProperty("origin", AEMSystemConfig.getAEMUrl());
        urlConnection.setRequestProperty("referer", AEMSystemConfig.getAEMUrl());
        // Sends the cookies CookieManager holds for the AEM site, so the query runs under the same
        // session as a web login there.
        urlConnection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(AEMSystemConfig.getAEMUrl()));
        urlConnection.setUseCaches(false);
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        urlConnection.setInstanceFollowRedirects(false);

        BufferedWriter out = null;
        InputStream is = null;
        ByteArrayOutputStream bos = null;
        String resp = null;
        try {
            out = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream()));
            out.write(body);
            out.flush();

            // Reading the header fields makes the request complete. Only the first value of the
            // first Set-Cookie header is stored, and the loop stops there.
            for (Map.Entry<String, List<String>> key : urlConnection.getHeaderFields().entrySet()) {
                // cookie values are not written to the log
                Log.d(TAG, key.getKey() + ":" + ("set-cookie".equalsIgnoreCase(key.getKey()) ? "***" : key.getValue().get(0)));
                if ("set-cookie".equalsIgnoreCase(key.getKey())) {
                    List<String> loc = key.getValue();
                    if (loc.size() > 0) {
                        CookieManager.getInstance().setCookie(AEMSystemConfig.getAEMUrl(), loc.get(0));
                        break;
                    }
                }
            }
            // A non-200 status, including a login redirect, leaves resp null for the caller. Any
            // exception raised in this branch is caught below and printed.
            if (urlConnection.getResponseCode() != 200) {
                String location = urlConnection.getHeaderField("Location");
                if (location.startsWith("/login?") || location.startsWith("https://analytics.example/login?")) {
                    throw new IOException("no login");
                }
                return resp;
            }

            is = urlConnection.getInputStream();
            // Reads the body in 1024-byte chunks until read returns -1, then decodes all the bytes
            // at once with the platform default charset.
            bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int lenght = 0;
            while ((lenght = is.read(buf)) != -1) {
                bos.write(buf, 0, lenght);
            }
            resp = new String(bos.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the streams one after another; a close failure is printed and not rethrown,
            // so a response already read is still returned.
            try {
                if (bos != null) {
                    bos.close();
                }
                if (is != null) {
                    is.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return resp;
    }
}
