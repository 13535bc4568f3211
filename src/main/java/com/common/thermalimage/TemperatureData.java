/*
 * Carries a single float temperature across a Parcel: writeToParcel writes it and the Parcel
 * constructor, reached through CREATOR, reads it back, so the value round-trips exactly.
 */
package com.common.thermalimage;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The result of one measurement: the temperature in °C.
 */
public class TemperatureData implements Parcelable {
    private final float temperature;

    public TemperatureData(float temperature) {
        this.temperature = temperature;
    }

    /**
     * Reads the one float writeToParcel wrote; any later objects in the same parcel start right
     * after it.
     */
    protected TemperatureData(Parcel in) {
        temperature = in.readFloat();
    }

    public float getTemperature() {
        return temperature;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(temperature);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TemperatureData> CREATOR = new Creator<TemperatureData>() {
        @Override
        public TemperatureData createFromParcel(Parcel in) {
            return new TemperatureData(in);
        }

        @Override
        public TemperatureData[] newArray(int size) {
            return new TemperatureData[size];
        }
    };
}
