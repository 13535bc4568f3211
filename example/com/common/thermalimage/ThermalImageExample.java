/*
 * Runs the library the way an app would, under Robolectric. It registers a service that serves a
 * fixed 64 x 80 frame, connects a ThermalImageUtil, takes one measurement with its image, and
 * reads the hottest cell of two regions. It then saves a colour map of those regions as a PNG and
 * releases the util. The order matters: the util is connected only once the main looper has been
 * idled after it is built, the regions' point list and raw data feed TP53createBitmap, and release
 * comes last.
 */
package com.common.thermalimage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Binder;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * Uses the library as an app on the device would. Run with: mvn test -Dtest=ThermalImageExample
 */
@RunWith(RobolectricTestRunner.class)
public class ThermalImageExample {
    @Test
    public void run() throws Exception {
        // The host's part: the device's service, here the stand-in, with a frame at 24.0 °C and a
        // warm patch of 36.6 °C in rows 20 to 29, columns 30 to 39.
        Application app = RuntimeEnvironment.getApplication();
        // Makes Robolectric's PackageManager give this app's package name for the calling uid.
        shadowOf(app.getPackageManager()).setNameForUid(Binder.getCallingUid(), app.getPackageName());
        float[][] celsius = new float[64][80];
        for (int row = 0; row < 64; row++) {
            for (int column = 0; column < 80; column++) {
                celsius[row][column] = row >= 20 && row < 30 && column >= 30 && column < 40 ? 36.6f : 24.0f;
            }
        }
        new TemperatureServiceStandIn(TemperatureServiceStandIn.rawFrame(celsius)).register(app);

        ThermalImageUtil util = new ThermalImageUtil(app, new ThermalImageUtil.ThermalImageListener() {
            @Override
            public void onThermalImageInitSuccess() {
                System.out.println("connected to the temperature service");
            }

            @Override
            public void onThermalDeath() {
                System.out.println("the temperature service died");
            }
        });
        // Runs the work bindService queued on the main looper, which connects the util and calls
        // onThermalImageInitSuccess; before this the util has no service.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("module in use: " + Arrays.toString(util.getUsingModule()));
        TemperatureData data = util.getDataAndBitmap(0.5f, false, new HotImageCallback.Stub() {
            @Override
            public void onTemperatureFail(String e) {
                System.out.println("measurement failed: " + e);
            }

            @Override
            public void onHotImage(Bitmap bitmap) {
                System.out.println("thermal image: " + bitmap.getWidth() + " x " + bitmap.getHeight());
            }
        });
        System.out.println("measured temperature: " + data.getTemperature() + " °C");

        // Rect takes left, top, right, bottom in columns and rows, with right and bottom excluded:
        // the first covers the warm patch exactly, the second a cool corner.
        Rect[] rects = {new Rect(30, 20, 40, 30), new Rect(0, 0, 10, 10)};
        TemperatureBigData regions = util.TP53getData(rects);
        for (int i = 0; i < rects.length; i++) {
            float[] point = regions.getPointList().get(i);
            System.out.println("region " + rects[i].toShortString() + ": hottest cell at column " + (int) point[0]
                    + ", row " + (int) point[1] + ": " + point[2] + " °C");
        }
        // For this frame the tests get an 800 x 640 map, ten pixels per frame cell.
        Bitmap map = util.TP53createBitmap(rects, regions.getPointList(), regions.getRawData(), 50);
        // The path is relative to the working directory; FileOutputStream throws if target does
        // not exist, and a Maven build creates it.
        try (FileOutputStream out = new FileOutputStream("target/example.png")) {
            map.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("colour map " + map.getWidth() + " x " + map.getHeight() + " saved to target/example.png");

        util.release();
        System.out.println("released");
    }
}
