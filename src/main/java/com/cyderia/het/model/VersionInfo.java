/*
 * Holds the server's version reply in public fields that the JSON converter fills by name; keys
 * missing from the reply keep Java defaults.
 */
package com.cyderia.het.model;

/**
 * 服务器上的最新版本信息
 */
public class VersionInfo {

    /**
     * 版本号，如 100010 对应 1.0.10
     */
    public int version;
    public String versionName;
    public String time;
    /**
     * 更新内容，多条以 | 分隔
     */
    public String log;
    /**
     * APK下载地址
     */
    public String url;

}
