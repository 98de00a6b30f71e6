package com.soltedor.mystat.model;

/**
 * A competitor app from the collect settings and whether it is installed on this device.
 */
public class CompetitorBean {

    public String globalId;
    public String appUrl;
    public boolean installed;

    public CompetitorBean(String globalId, String appUrl, boolean installed) {
        this.globalId = globalId;
        this.appUrl = appUrl;
        this.installed = installed;
    }
}
