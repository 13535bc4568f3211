package com.common.thermalimage;

parcelable TemperatureBigData;
