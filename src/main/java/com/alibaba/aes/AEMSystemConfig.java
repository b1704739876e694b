/*
 * Returns endpoint addresses for the AEM service, choosing between the pre-release host and the
 * production host on each call by reading the public IsPre flag. The login-success and
 * schema-query addresses are built by appending a fixed path to getAEMUrl. The login and
 * heat-detail addresses are complete fixed strings for each environment.
 */
package com.alibaba.aes;

public class AEMSystemConfig {
    /**
     * Read on every getter call rather than cached, so flipping it switches all later addresses at
     * once; for example, with IsPre true, getAEMQueryUrl yields the pre-release host plus the
     * query path.
     */
    public static boolean IsPre = false;

    private static final String URL_AEM = "https://aem.corp.example";
    private static final String PRE_URL_AEM = "https://pre-aem.corp.example";
    private static final String PATH_AEM_LOGIN_SUCCESS = "/mobile/adata_native_login";
    private static final String PATH_SCHEMA_QUERY = "/api/open/schemaQuery/query";
    private static final String URL_AEM_ADATA_LOGIN = "https://sso.corp.example/ssoLogin.htm?APP_NAME=aes&BACK_URL=https%3A%2F%2Faem.corp.example%2FsendBucSSOToken.do%3Fredirect%3D%252Fmobile%252Fadata_native_login";
    private static final String PRE_URL_AEM_ADATA_LOGIN = "https://sso.corp.example/ssoLogin.htm?APP_NAME=aes&BACK_URL=https%3A%2F%2Fpre-aem.corp.example%2FsendBucSSOToken.do%3Fredirect%3D%252Fmobile%252Fadata_native_login";
    private static final String URL_AEM_HEAT_DETAIL = "https://aem.corp.example/mobile/adata_native_heat";
    private static final String PRE_URL_AEM_HEAT_DETAIL = "https://pre-aem.corp.example/mobile/adata_native_heat";

    public static String getAEMUrl() {
        if (IsPre) {
            return PRE_URL_AEM;
        }
        return URL_AEM;
    }

    public static String getADataLoginUrl() {
       if (IsPre) {
           return PRE_URL_AEM_ADATA_LOGIN;
       }
       return URL_AEM_ADATA_LOGIN;
    }

    public static String getLoginSuccessUrl() {
        return getAEMUrl() + PATH_AEM_LOGIN_SUCCESS;
    }

    public static String getAEMQueryUrl() {
        return getAEMUrl() + PATH_SCHEMA_QUERY;
    }

    public static String getAEMHeatDetailUrl() {
        if (IsPre) {
            return PRE_URL_AEM_HEAT_DETAIL;
        }
        return URL_AEM_HEAT_DETAIL;
    }
}
