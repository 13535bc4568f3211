package com.common.thermalimage;

/**
 * The app's listener for getDataSourse: one call per frame, or the reason it failed.
 */
public interface HotImageDataListener {
    void thermalImage(HotImageData temData);

    /**
     * Called instead of thermalImage, for example once when the service is not connected.
     */
    void onTemperatureFail(String e);
}
