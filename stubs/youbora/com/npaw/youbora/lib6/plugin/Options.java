// Stand-in for the Youbora analytics library's com.npaw.youbora.lib6.plugin.Options: not served.
package com.npaw.youbora.lib6.plugin;

/** The settings a plugin reports with. */
public class Options {
    private String accountCode;
    private boolean httpSecure;
    private String contentTitle;
    private String contentSeason;
    private String contentCustomDimension1;
    private String contentCustomDimension2;
    private String contentCustomDimension3;
    private String username;

    public void setAccountCode(String accountCode) {
        this.accountCode = accountCode;
    }

    public String getAccountCode() {
        return accountCode;
    }

    public void setHttpSecure(boolean httpSecure) {
        this.httpSecure = httpSecure;
    }

    public boolean isHttpSecure() {
        return httpSecure;
    }

    public void setContentTitle(String contentTitle) {
        this.contentTitle = contentTitle;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public void setContentSeason(String contentSeason) {
        this.contentSeason = contentSeason;
    }

    public String getContentSeason() {
        return contentSeason;
    }

    public void setContentCustomDimension1(String contentCustomDimension1) {
        this.contentCustomDimension1 = contentCustomDimension1;
    }

    public String getContentCustomDimension1() {
        return contentCustomDimension1;
    }

    public void setContentCustomDimension2(String contentCustomDimension2) {
        this.contentCustomDimension2 = contentCustomDimension2;
    }

    public String getContentCustomDimension2() {
        return contentCustomDimension2;
    }

    public void setContentCustomDimension3(String contentCustomDimension3) {
        this.contentCustomDimension3 = contentCustomDimension3;
    }

    public String getContentCustomDimension3() {
        return contentCustomDimension3;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
