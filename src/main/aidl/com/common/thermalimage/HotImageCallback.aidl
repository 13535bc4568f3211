package com.common.thermalimage;

import android.graphics.Bitmap;

interface HotImageCallback {
    void onTemperatureFail(String e);
    void onHotImage(in Bitmap bitmap);
}
