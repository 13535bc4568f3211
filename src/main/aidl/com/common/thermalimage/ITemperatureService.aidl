package com.common.thermalimage;

import android.graphics.Rect;
import com.common.thermalimage.CalibrationCallBack;
import com.common.thermalimage.DistanceInfo;
import com.common.thermalimage.GuideDataCallBack;
import com.common.thermalimage.HotImageCallback;
import com.common.thermalimage.HotImageData;
import com.common.thermalimage.HotImageDataCallback;
import com.common.thermalimage.TemperatureBigData;
import com.common.thermalimage.TemperatureData;

// The device's temperature service, as ThermalImageUtil calls it.
interface ITemperatureService {
    void reset();
    void catchLog();
    void calibrationTem_DAT(CalibrationCallBack callback);
    void calibrationTem_DATfromGun(float temFromGun, CalibrationCallBack callback);
    boolean setFactor(float factor);
    String getFactor();
    TemperatureData getDataAndBitmap(boolean needRecordTemAuto, HotImageCallback callBack);
    TemperatureData getDataAndBitmapByFix(float distanceFromApp, boolean needRecordTemAuto, HotImageCallback callBack);
    TemperatureData getDataAndBitmap_fastMode_distance(boolean fastMode, float distanceFromApp, boolean needRecordTemAuto, HotImageCallback callback);
    TemperatureData getDataAndBitmap_distance_frames(float distanceFromApp, int frames, boolean needRecordTemAuto, HotImageCallback callback);
    TemperatureData getDataAndBitmap_fastMode_distance_frames(boolean fastMode, float distanceFromApp, int frames, boolean needRecordTemAuto, HotImageCallback callback);
    TemperatureData getDataAndBitmap_rect_distance_frames(in Rect rect, float distanceFromApp, int frames, HotImageCallback callback);
    void getDataSourse(int frames, HotImageDataCallback callback);
    void changeSampleTemRecord(float temNoCorrect);
    int[] getUsingModule();
    void setTemScale(float temScale);
    void set90614EnvirTem(float envirTem);
    HotImageData getLargePerspectiveData();
    DistanceInfo getDistanceInfo();
    TemperatureBigData TP53getData(in Rect[] rect);
    TemperatureBigData TP53getData_Distance(in Rect[] rect, int veryDistance);
    void getGuideData(GuideDataCallBack callBack);
    void setGuideRect(in Rect[] rect, int veryDistance);
    void stopGetGuideData();
    String getVendorCompensate(int storageID);
}
