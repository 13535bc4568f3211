package com.common.thermalimage;

import com.common.thermalimage.TemperatureBigData;

interface GuideDataCallBack {
    void callBackData(in TemperatureBigData data);
}
