/*
 * Stand-in for the host app's description of one module on its screen.
 */
package com.appbuilder.sdk.android;

import java.io.Serializable;

public class Widget implements Serializable {
    private final String title;
    private final String cachePath;
    private final int order;
    private final String contentXml;

    /**
     * @param title module title
     * @param cachePath folder the module may cache files in
     * @param order the module's place among the app's modules
     * @param contentXml the module's content xml
     */
    public Widget(String title, String cachePath, int order, String contentXml) {
        this.title = title;
        this.cachePath = cachePath;
        this.order = order;
        this.contentXml = contentXml;
    }

    public String getTitle() {
        return title;
    }

    public String getCachePath() {
        return cachePath;
    }

    public int getOrder() {
        return order;
    }

    public String getContentXml() {
        return contentXml;
    }
}
