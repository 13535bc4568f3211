package com.common.thermalimage;

parcelable DistanceInfo;
