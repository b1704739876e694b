/*
 * Holds the state of the visual data panel in one shared instance: the chosen indicator, value
 * handling and time range, the current page id, and a cache of schemas per page. trackData(Object)
 * resolves the page id on a background thread and queries the schema for that page and date range.
 * It then caches the schema and asks ViewTreeStatusObservable to rebuild. trackData(boolean)
 * reuses a cached schema when one exists.
 */
package com.alibaba.aes.autolog.visual;

import android.text.TextUtils;
import android.util.LruCache;

import com.alibaba.aes.AES;
import com.alibaba.aes.autolog.util.AESHttp;
import com.alibaba.aes.autolog.util.AESUtil;
import com.alibaba.aes.autolog.util.Async;

public class TrackerPluginAdata {

    private final static String TAG = "TrackerPluginAdata";
    private static volatile TrackerPluginAdata trackerPluginAdata;
    /**
     * Stores schema text keyed by page id, keeping at most 124 entries and dropping the least
     * recently used.
     */
    private final LruCache<String, String> mLruSchema = new LruCache<>(124);
    private String dataIndicators = "PV";
    private String dataHandle = "数值";
    private String timeSelect = "今天";
    private String pageId;
    private boolean switchPage;
    private String[] date;

    private TrackerPluginAdata() {
    }

    public static TrackerPluginAdata getInstance() {
        if (trackerPluginAdata == null) {
            synchronized (TrackerPluginAdata.class) {
                if (trackerPluginAdata == null) {
                    trackerPluginAdata = new TrackerPluginAdata();
                }
            }
        }
        return trackerPluginAdata;
    }

    public String getDataHandle() {
        return dataHandle;
    }

    public String getDataIndicators() {
        return dataIndicators;
    }

    public String getSchema(String schemaId) {
        // LruCache rejects null keys, so a null or empty id returns null before the lookup.
        if (TextUtils.isEmpty(schemaId)) return null;
        return mLruSchema.get(schemaId);
    }

    public String getTimeSelect() {
        return timeSelect;
    }

    public boolean isSwitchPage() {
        return switchPage;
    }

    public void setDataHandle(String dataHandle) {
        this.dataHandle = dataHandle;
    }

    public void setDataIndicators(String dataIndicators) {
        this.dataIndicators = dataIndicators;
    }

    public void setSchema(String schemaId, String schemaContent) {
        // Empty ids or bodies are not cached, so an empty query result leaves any earlier schema
        // for the page in place.
        if (TextUtils.isEmpty(schemaId) || TextUtils.isEmpty(schemaContent)) {
            return;
        }
        mLruSchema.put(schemaId, schemaContent);
    }

    public void setSwitchPage(boolean switchPage) {
        this.switchPage = switchPage;
    }

    public void setTimeSelect(String timeSelect) {
        this.timeSelect = timeSelect;
    }

    public void trackData(boolean isSchemaChange) {
        if (TextUtils.isEmpty(pageId)) {
            return;
        }
        // When the schema changed and this page's schema is cached, the view is rebuilt from the
        // cache without a request. Otherwise the stored id goes to trackData(Object), which
        // resolves it again through AES.getPageID.
        if (isSchemaChange && !TextUtils.isEmpty(getSchema(pageId))) {
            ViewTreeStatusObservable.getInstance().visualizedBuild();
        } else {
            trackData(pageId);
        }
    }

    public void trackData(Object pageObj, boolean isSwitchPage) {
        switchPage = isSwitchPage;
        trackData(pageObj);
    }

    public void trackData(final Object pageObj) {
        Async.runOnBgThread(new Runnable() {
            @Override
            public void run() {
                // pageId is assigned before the checks below, so it changes even when the query is
                // skipped for a missing app id.
                pageId = AES.getPageID(pageObj);
                date = AESUtil.getDateSelect(timeSelect);
                String appId = AES.getConfig("pid");
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(pageId)) {
                    return;
                }
                String schemaModel = AESHttp.instance().queryXPath(date, appId, pageId);
                setSchema(pageId, schemaModel);
                ViewTreeStatusObservable.getInstance().visualizedBuild();
            }
        });
    }

}
