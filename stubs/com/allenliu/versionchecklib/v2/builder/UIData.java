package com.allenliu.versionchecklib.v2.builder;

/**
 * Stand-in for the AllenVersionChecker library's UIData: what to download.
 */
public class UIData {

    private String downloadUrl;

    public static UIData create() {
        return new UIData();
    }

    public UIData setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
        return this;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
