/*
 * Stand-in for TI's SmartConfig library, which no registry serves.
 */
package com.integrity_project.smartconfiglib;

public interface FirstTimeConfigListener {

    enum FtcEvent { FTC_SUCCESS, FTC_ERROR, FTC_TIMEOUT }

    void onFirstTimeConfigEvent(FtcEvent event, Exception e);
}
