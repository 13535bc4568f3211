/*
 * Carries one temperature frame as rows of floats across a Parcel: writeToParcel writes the row
 * count and then each row, and the Parcel constructor reads them back row by row, so rows may
 * differ in length.
 */
package com.common.thermalimage;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One frame of temperatures in °C, row by row.
 */
public class HotImageData implements Parcelable {
    private final float[][] sourse;

    public HotImageData(float[][] sourse) {
        // Keeps the given array itself; getSourse hands out that same array, so a caller's changes
        // show in this object.
        this.sourse = sourse;
    }

    protected HotImageData(Parcel in) {
        sourse = new float[in.readInt()][];
        for (int i = 0; i < sourse.length; i++) {
            sourse[i] = in.createFloatArray();
        }
    }

    public float[][] getSourse() {
        return sourse;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sourse.length);
        for (float[] row : sourse) {
            dest.writeFloatArray(row);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<HotImageData> CREATOR = new Creator<HotImageData>() {
        @Override
        public HotImageData createFromParcel(Parcel in) {
            return new HotImageData(in);
        }

        @Override
        public HotImageData[] newArray(int size) {
            return new HotImageData[size];
        }
    };
}
