package com.common.thermalimage;

interface CalibrationCallBack {
    void onSuccess();
    void onFail(String errmsg);
}
