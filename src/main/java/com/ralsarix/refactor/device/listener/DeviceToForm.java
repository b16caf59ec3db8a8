package com.ralsarix.refactor.device.listener;

/**
 * What an analysis form reports back to the screen that holds it.
 */
public interface DeviceToForm {
    void setPlaying(boolean isPlaying);
}
