/*
 * Stand-in for the host app's error report.
 */
package com.appbuilder.core.ErrorLogger;

import java.util.Date;

public class Error {
    private Date date;
    private String description;
    private String deviceConfiguration;
    private String deviceOS;
    private String deviceUID;
    private String projectID;

    public void setDate(Date date) {
        this.date = date;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDeviceConfiguration(String deviceConfiguration) {
        this.deviceConfiguration = deviceConfiguration;
    }

    public void setDeviceOS(String deviceOS) {
        this.deviceOS = deviceOS;
    }

    public void setDeviceUID(String deviceUID) {
        this.deviceUID = deviceUID;
    }

    public void setProjectID(String projectID) {
        this.projectID = projectID;
    }
}
