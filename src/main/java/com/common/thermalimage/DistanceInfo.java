/*
 * Carries a map of named distance settings across a Parcel. writeToParcel puts the entry count and
 * then each key and value, and the Parcel constructor, reached through CREATOR, reads them back in
 * that order into a new HashMap.
 */
package com.common.thermalimage;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * The distance settings of the thermal module, by name.
 */
public class DistanceInfo implements Parcelable {
    private final Map<String, String> map;

    public DistanceInfo(Map<String, String> map) {
        // Keeps the given map itself, not a copy; a null map makes writeToParcel throw.
        this.map = map;
    }

    protected DistanceInfo(Parcel in) {
        map = new HashMap<>();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            // The key is read before the value, matching writeToParcel; a repeated key keeps the
            // last value.
            map.put(in.readString(), in.readString());
        }
    }

    public Map<String, String> getMap() {
        return map;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DistanceInfo> CREATOR = new Creator<DistanceInfo>() {
        @Override
        public DistanceInfo createFromParcel(Parcel in) {
            return new DistanceInfo(in);
        }

        @Override
        public DistanceInfo[] newArray(int size) {
            return new DistanceInfo[size];
        }
    };
}
