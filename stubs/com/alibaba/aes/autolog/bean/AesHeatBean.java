// Stand-in for the AES autolog SDK's heat-detail entry (com.alibaba.aes.autolog.bean.AesHeatBean;
// the SDK is not served on Maven): a clicked view's id, text and count with what the heat-detail
// page is opened for (pid, page, xpath, date range).
package com.alibaba.aes.autolog.bean;

public class AesHeatBean {
    public Integer viewId;
    public String content;
    public String count;
    public String pid;
    public String pageId;
    public String autolog_xpath_st;
    public String dataRange;
}
