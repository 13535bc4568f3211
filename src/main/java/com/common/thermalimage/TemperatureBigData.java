/*
 * Carries per-region points and a raw frame across a Parcel. writeToParcel puts the number of
 * points, then each point as a float array, then the raw bytes, and the Parcel constructor reads
 * them back in that same order.
 */
package com.common.thermalimage;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * What TP53createBitmap draws: for each rectangle asked the hottest cell as {column, row, °C},
 * and the raw frame (8 header bytes, then 5120 little-endian 16-bit samples in 0.1 K, last cell
 * first).
 */
public class TemperatureBigData implements Parcelable {
    private final List<float[]> pointList;
    private final byte[] rawData;

    public TemperatureBigData(List<float[]> pointList, byte[] rawData) {
        // Keeps the list and array given, not copies; both getters return them as they are.
        this.pointList = pointList;
        this.rawData = rawData;
    }

    protected TemperatureBigData(Parcel in) {
        int size = in.readInt();
        pointList = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            pointList.add(in.createFloatArray());
        }
        // The raw bytes come after every point, so all points must be read first.
        rawData = in.createByteArray();
    }

    public List<float[]> getPointList() {
        return pointList;
    }

    public byte[] getRawData() {
        return rawData;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null pointList makes this throw; a null rawData is written as a null array and read
        // back as null.
        dest.writeInt(pointList.size());
        for (float[] point : pointList) {
            dest.writeFloatArray(point);
        }
        dest.writeByteArray(rawData);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TemperatureBigData> CREATOR = new Creator<TemperatureBigData>() {
        @Override
        public TemperatureBigData createFromParcel(Parcel in) {
            return new TemperatureBigData(in);
        }

        @Override
        public TemperatureBigData[] newArray(int size) {
            return new TemperatureBigData[size];
        }
    };
}
