/*
 * Stand-in for the thermal-camera device's temperature service, which is not here: it plays the
 * service that ThermalImageUtil binds, answering every call from the one raw frame it is built
 * with. Registered with Robolectric, the Android host of the tests and the example.
 */
package com.common.thermalimage;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.RemoteException;
import android.util.Log;

import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TemperatureServiceStandIn extends ITemperatureService.Stub {
    static final String TAG = "TemperatureServiceStandIn";
    static final int ROWS = 64;
    static final int COLUMNS = 80;
    static final int MODULE = 53;

    private final byte[] rawData;
    private final float[][] frame = new float[ROWS][COLUMNS];
    private float offset = 0;
    private float factor = 1;
    private float distance = 0;
    private GuideDataCallBack guideCallBack;
    private DeathRecipient deathRecipient;
    private volatile boolean alive = true;

    /** Takes a raw frame: 8 header bytes, then 5120 little-endian samples in 0.1 K, last cell first. */
    public TemperatureServiceStandIn(byte[] rawData) {
        this.rawData = rawData.clone();
        for (int n = 0; n < ROWS * COLUMNS; n++) {
            int sample = (rawData[8 + 2 * n] & 0xff) | (rawData[9 + 2 * n] & 0xff) << 8;
            int cell = ROWS * COLUMNS - 1 - n;
            frame[cell / COLUMNS][cell % COLUMNS] = (sample - 2731) / 10f;
        }
    }

    /** The raw frame of a grid of °C, in the layout the constructor reads. */
    public static byte[] rawFrame(float[][] celsius) {
        byte[] raw = new byte[8 + 2 * ROWS * COLUMNS];
        for (int n = 0; n < ROWS * COLUMNS; n++) {
            int cell = ROWS * COLUMNS - 1 - n;
            int sample = Math.round(celsius[cell / COLUMNS][cell % COLUMNS] * 10) + 2731;
            raw[8 + 2 * n] = (byte) sample;
            raw[9 + 2 * n] = (byte) (sample >> 8);
        }
        return raw;
    }

    /** Does what the system does on the device: hands this service to whoever binds its intent. */
    public void register(Application application) {
        Intent intent = new Intent("com.telpo.action.temperature").setPackage("com.telpo.temperatureservice");
        Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.telpo.temperatureservice", TAG), this);
    }

    /** The service's process dies: the binder is no longer alive and its death recipient is told. */
    public void kill() {
        alive = false;
        DeathRecipient recipient = deathRecipient;
        if (recipient != null) {
            recipient.binderDied();
        }
    }

    /** The system restarts the service. */
    public void restart() {
        alive = true;
    }

    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) {
        // Keeps the recipient so kill can call it; android.os.Binder's own linkToDeath does
        // nothing for a local object, and its recipient is never called.
        deathRecipient = recipient;
    }

    @Override
    public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
        if (deathRecipient == recipient) {
            deathRecipient = null;
        }
        return true;
    }

    @Override
    public boolean isBinderAlive() {
        // Follows kill and restart; android.os.Binder's own isBinderAlive always gives true for a
        // local object.
        return alive;
    }

    /** {column, row, °C} of the hottest cell inside the rect; the whole frame for null or a rect off it. */
    private float[] hottest(Rect rect) {
        Rect area = new Rect(0, 0, COLUMNS, ROWS);
        if (rect != null) {
            area.intersect(rect);
        }
        float[] hot = {area.left, area.top, frame[area.top][area.left]};
        for (int row = area.top; row < area.bottom; row++) {
            for (int column = area.left; column < area.right; column++) {
                if (frame[row][column] > hot[2]) {
                    hot = new float[]{column, row, frame[row][column]};
                }
            }
        }
        return hot;
    }

    private TemperatureData measure(Rect rect, float distanceFromApp, HotImageCallback callback) throws RemoteException {
        distance = distanceFromApp;
        if (callback != null) {
            callback.onHotImage(greyImage());
        }
        return new TemperatureData(hottest(rect)[2] + offset);
    }

    /** The frame as an 80 x 64 grey image, black at its coldest cell and white at its hottest. */
    private Bitmap greyImage() {
        float min = frame[0][0];
        float max = min;
        for (float[] row : frame) {
            for (float t : row) {
                min = Math.min(min, t);
                max = Math.max(max, t);
            }
        }
        int[] pixels = new int[ROWS * COLUMNS];
        for (int i = 0; i < pixels.length; i++) {
            int grey = max > min ? Math.round(255 * (frame[i / COLUMNS][i % COLUMNS] - min) / (max - min)) : 0;
            pixels[i] = Color.rgb(grey, grey, grey);
        }
        return Bitmap.createBitmap(pixels, COLUMNS, ROWS, Bitmap.Config.ARGB_8888);
    }

    private TemperatureBigData regions(Rect[] rects) {
        List<float[]> points = new ArrayList<>();
        for (Rect rect : rects) {
            points.add(hottest(rect));
        }
        return new TemperatureBigData(points, rawData.clone());
    }

    private float[][] frameCopy() {
        float[][] copy = new float[ROWS][];
        for (int row = 0; row < ROWS; row++) {
            copy[row] = frame[row].clone();
        }
        return copy;
    }

    @Override
    public void reset() {
        offset = 0;
        factor = 1;
    }

    @Override
    public void catchLog() {
        Log.i(TAG, "catchLog");
    }

    @Override
    public void calibrationTem_DAT(CalibrationCallBack callback) throws RemoteException {
        callback.onSuccess();
    }

    @Override
    public void calibrationTem_DATfromGun(float temFromGun, CalibrationCallBack callback) throws RemoteException {
        offset = temFromGun - hottest(null)[2];
        callback.onSuccess();
    }

    @Override
    public boolean setFactor(float factor) {
        this.factor = factor;
        return true;
    }

    @Override
    public String getFactor() {
        return String.valueOf(factor);
    }

    @Override
    public TemperatureData getDataAndBitmap(boolean needRecordTemAuto, HotImageCallback callBack) throws RemoteException {
        return measure(null, distance, callBack);
    }

    @Override
    public TemperatureData getDataAndBitmapByFix(float distanceFromApp, boolean needRecordTemAuto, HotImageCallback callBack) throws RemoteException {
        return measure(null, distanceFromApp, callBack);
    }

    @Override
    public TemperatureData getDataAndBitmap_fastMode_distance(boolean fastMode, float distanceFromApp, boolean needRecordTemAuto, HotImageCallback callback) throws RemoteException {
        return measure(null, distanceFromApp, callback);
    }

    @Override
    public TemperatureData getDataAndBitmap_distance_frames(float distanceFromApp, int frames, boolean needRecordTemAuto, HotImageCallback callback) throws RemoteException {
        return measure(null, distanceFromApp, callback);
    }

    @Override
    public TemperatureData getDataAndBitmap_fastMode_distance_frames(boolean fastMode, float distanceFromApp, int frames, boolean needRecordTemAuto, HotImageCallback callback) throws RemoteException {
        return measure(null, distanceFromApp, callback);
    }

    @Override
    public TemperatureData getDataAndBitmap_rect_distance_frames(Rect rect, float distanceFromApp, int frames, HotImageCallback callback) throws RemoteException {
        return measure(rect, distanceFromApp, callback);
    }

    @Override
    public void getDataSourse(int frames, HotImageDataCallback callback) throws RemoteException {
        for (int i = 0; i < frames; i++) {
            callback.thermalImage(new HotImageData(frameCopy()));
        }
    }

    @Override
    public void changeSampleTemRecord(float temNoCorrect) {
        Log.i(TAG, "changeSampleTemRecord " + temNoCorrect);
    }

    @Override
    public int[] getUsingModule() {
        return new int[]{MODULE};
    }

    @Override
    public void setTemScale(float temScale) {
        Log.i(TAG, "setTemScale " + temScale);
    }

    @Override
    public void set90614EnvirTem(float envirTem) {
        Log.i(TAG, "set90614EnvirTem " + envirTem);
    }

    @Override
    public HotImageData getLargePerspectiveData() {
        return new HotImageData(frameCopy());
    }

    @Override
    public DistanceInfo getDistanceInfo() {
        Map<String, String> map = new HashMap<>();
        map.put("distance", String.valueOf(distance));
        return new DistanceInfo(map);
    }

    @Override
    public TemperatureBigData TP53getData(Rect[] rect) {
        return regions(rect);
    }

    @Override
    public TemperatureBigData TP53getData_Distance(Rect[] rect, int veryDistance) {
        distance = veryDistance;
        return regions(rect);
    }

    @Override
    public void getGuideData(GuideDataCallBack callBack) {
        guideCallBack = callBack;
    }

    @Override
    public void setGuideRect(Rect[] rect, int veryDistance) throws RemoteException {
        distance = veryDistance;
        GuideDataCallBack callBack = guideCallBack;
        if (callBack != null) {
            callBack.callBackData(regions(rect));
        }
    }

    @Override
    public void stopGetGuideData() {
        guideCallBack = null;
    }

    @Override
    public String getVendorCompensate(int storageID) {
        return String.valueOf(offset);
    }
}
