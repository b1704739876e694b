// Stand-in for the AES autolog SDK's heat-map row (com.alibaba.aes.autolog.bean.AutologCommonBean;
// the SDK is not served on Maven): one xpath's PV/UV from the AEM schema query (parsed by fastjson)
// and the share, pid and page AES fills in.
package com.alibaba.aes.autolog.bean;

public class AutologCommonBean {
    public String autolog_xpath_st;
    public int autolog_pv;
    public int autolog_uv;
    /** Share of the page total in tenths of a percent. */
    public int percentage;
    public String pid;
    public String pageId;
}
