package com.common.thermalimage;

parcelable TemperatureData;
