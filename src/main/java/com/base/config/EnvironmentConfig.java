/*
 * Maps an app id to build-specific settings through parallel static lookups. Each getter switches
 * on the same three ids, 0, 1 and 1001, and returns an empty string for any other id, so an
 * unknown id shows up only as empty text. A new app id needs a case in every getter, or that
 * getter quietly falls back to empty.
 */
package com.base.config;

public class EnvironmentConfig {
    public static String getAppName(int appId) {
        String strAppName = "";
        switch (appId) {
        case 0:
            strAppName = "示例视频会议";
            break;
        case 1:
            strAppName = "云会议";
            break;
        case 1001:
            strAppName = "测试示例视频会议";
            break;
        default:
            strAppName = "";
            break;
        }
        return strAppName;
    }

    /**
     * All three known ids share the same slogan text, so only an unknown id gives a different
     * result, the empty string.
     */
    public static String getSlogan(int appId) {
        String strSlogan = "";
        switch (appId) {
        case 0:
            strSlogan = "[ 高效.快捷.省时 ]";
            break;
        case 1:
            strSlogan = "[ 高效.快捷.省时 ]";
            break;
        case 1001:
            strSlogan = "[ 高效.快捷.省时 ]";
            break;
        default:
            strSlogan = "";
            break;
        }
        return strSlogan;
    }

    public static String getUserName(int appId) {
        String strUserName = "";
        switch (appId) {
        case 0:
            strUserName = "example_user";
            break;
        case 1:
            strUserName = "example_cloud_user";
            break;
        case 1001:
            strUserName = "example_test_user";
            break;
        default:
            strUserName = "";
            break;
        }
        return strUserName;
    }

    /**
     * Pairs with getUserName for the same id, and both fall back to an empty string together for
     * an unknown id.
     */
    public static String getPassword(int appId) {
        String strPassword = "";
        switch (appId) {
        case 0:
            strPassword = "PASSWORD_PLACEHOLDER";
            break;
        case 1:
            strPassword = "PASSWORD_PLACEHOLDER";
            break;
        case 1001:
            strPassword = "PASSWORD_PLACEHOLDER";
            break;
        default:
            strPassword = "";
            break;
        }
        return strPassword;
    }

    /**
     * Gives the package file name for the id, and an unknown id gets an empty name rather than any
     * default file.
     */
    public static String getApkName(int appId) {
        String strApkName = "";
        switch (appId) {
        case 0:
            strApkName = "examplemeeting.apk";
            break;
        case 1:
            strApkName = "yunhuiyi.apk";
            break;
        case 1001:
            strApkName = "examplemeetingtest.apk";
            break;
        default:
            strApkName = "";
            break;
        }
        return strApkName;
    }

    /**
     * Returns the address with its scheme, while getServerHost returns the same host without the
     * scheme for each known id, so the two must be edited together.
     */
    public static String getServerUrl(int appId) {
        String strServerUrl = "";
        switch (appId) {
        case 0:
            strServerUrl = "http://www.conf-main.example";
            break;
        case 1:
            strServerUrl = "http://www.conf-cloud.example";
            break;
        case 1001:
            strServerUrl = "http://203.0.113.10";
            break;
        default:
            strServerUrl = "";
            break;
        }
        return strServerUrl;
    }

    public static String getServerHost(int appId) {
        String strServerHost = "";
        switch (appId) {
        case 0:
            strServerHost = "www.conf-main.example";
            break;
        case 1:
            strServerHost = "www.conf-cloud.example";
            break;
        case 1001:
            strServerHost = "203.0.113.10";
            break;
        default:
            strServerHost = "";
            break;
        }
        return strServerHost;
    }

    /**
     * Entries are separated by semicolons and each holds five colon-separated fields, the second
     * being the address. Ids 0 and 1 share one three-entry list, while id 1001 has a single entry.
     */
    public static String getServerList(int appId) {
        String strServerList = "";
        switch (appId) {
        case 0:
            strServerList = "1:203.0.113.1:6501:6501:0;2:203.0.113.2:6501:6501:0;3:203.0.113.3:6501:6501:1";
            break;
        case 1:
            strServerList = "1:203.0.113.1:6501:6501:0;2:203.0.113.2:6501:6501:0;3:203.0.113.3:6501:6501:1";
            break;
        case 1001:
            strServerList = "1:203.0.113.10:6501:6501:1";
            break;
        default:
            strServerList = "";
            break;
        }
        return strServerList;
    }
}
