package com.common.thermalimage;

import com.common.thermalimage.HotImageData;

interface HotImageDataCallback {
    void thermalImage(in HotImageData temData);
}
