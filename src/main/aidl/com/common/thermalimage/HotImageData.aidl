package com.common.thermalimage;

parcelable HotImageData;
