/*
 * Robolectric tests of ThermalImageUtil against TemperatureServiceStandIn, which setUp registers
 * before each test with a frame of 24.0 °C holding a 36.6 °C patch. Most tests call connect, which
 * builds the util and idles the main looper so the binding completes, then check what each client
 * call returns or passes to its callbacks. The counters and lists record what the listener and
 * callbacks saw. tearDown releases util, so tests that release a client themselves set util to
 * null first.
 */
package com.common.thermalimage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThermalImageUtilTest {
    /**
     * setUp stores each as whole tenths of a kelvin, 366 + 2731 = 3097 and 240 + 2731 = 2971,
     * which the service divides back into °C; reads are compared within 0.01.
     */
    private static final float COOL = 24.0f;
    private static final float WARM = 36.6f;
    /** The warm patch: columns 30 to 39, rows 20 to 29; then a cool corner. */
    private static final Rect[] RECTS = {new Rect(30, 20, 40, 30), new Rect(0, 0, 10, 10)};

    private Application app;
    private TemperatureServiceStandIn service;
    private ThermalImageUtil util;
    /**
     * Count the listener's calls: connections rises on each onThermalImageInitSuccess and deaths
     * on each onThermalDeath.
     */
    private int connections;
    private int deaths;
    private final ThermalImageUtil.ThermalImageListener listener = new ThermalImageUtil.ThermalImageListener() {
        @Override
        public void onThermalImageInitSuccess() {
            connections++;
        }

        @Override
        public void onThermalDeath() {
            deaths++;
        }
    };
    /**
     * Names of callback calls in arrival order, shared by the calibration and image callbacks and
     * some HotImageDataListeners, so a test can assert the exact sequence; synchronizedList
     * serializes adds made from any thread.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final List<Bitmap> images = new ArrayList<>();
    private final HotImageCallback hotImageCallback = new HotImageCallback.Stub() {
        @Override
        public void onTemperatureFail(String e) {
            calls.add("onTemperatureFail");
        }

        @Override
        public void onHotImage(Bitmap bitmap) {
            images.add(bitmap);
        }
    };
    private final CalibrationCallBack calibrationCallBack = new CalibrationCallBack.Stub() {
        @Override
        public void onSuccess() {
            calls.add("onSuccess");
        }

        @Override
        public void onFail(String errmsg) {
            calls.add("onFail");
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Makes Robolectric's PackageManager give this app's package name for the calling uid.
        shadowOf(app.getPackageManager()).setNameForUid(Binder.getCallingUid(), app.getPackageName());
        float[][] celsius = new float[64][80];
        for (int row = 0; row < 64; row++) {
            for (int column = 0; column < 80; column++) {
                celsius[row][column] = RECTS[0].contains(column, row) ? WARM : COOL;
            }
        }
        service = new TemperatureServiceStandIn(TemperatureServiceStandIn.rawFrame(celsius));
        // From here a bindService in this app on the service's intent connects to this service.
        service.register(app);
    }

    @After
    public void tearDown() {
        // Tests that release their client themselves set util to null, so it is not released
        // twice.
        if (util != null) {
            util.release();
        }
    }

    private ThermalImageUtil connect() {
        util = new ThermalImageUtil(app, listener);
        // Robolectric queues the binding's onServiceConnected on the main looper; idling runs it
        // and connects the util, and without it the util stays unconnected.
        shadowOf(Looper.getMainLooper()).idle();
        return util;
    }

    private List<String> serviceLog() {
        List<String> messages = new ArrayList<>();
        // ShadowLog keeps every Log call; only those under the service's tag are collected, in the
        // order they were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TemperatureServiceStandIn.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void connectTellsTheListener() {
        util = new ThermalImageUtil(app);
        // The listener is set after construction but before the looper runs, and still gets the
        // one connection call.
        util.setThermalImageListener(listener);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, connections);
        assertTrue(util.isConneted);
    }

    @Test
    public void serviceDeathIsToldAndTheTimerReconnects() throws InterruptedException {
        connect();
        // kill calls the death recipient linked to the service on this thread, so the death is
        // counted before the next line.
        service.kill();
        assertEquals(1, deaths);
        assertFalse(util.isConneted);

        // restart only makes the binder alive again; the second connection is left to the util's
        // reconnect timer.
        service.restart();
        // Polls at most 100 times 100 ms, about 10 s, idling the main looper each round so a
        // reconnect's queued callbacks run.
        for (int i = 0; i < 100 && connections < 2; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, connections);
        assertEquals(WARM, util.getDataAndBitmap(false, null).getTemperature(), 0.01f);
    }

    @Test
    public void releaseUnbindsAndStopsTheTimer() {
        ThermalImageUtil released = connect();
        // The death starts the reconnect timer, so there is one for release to stop.
        service.kill();
        assertNotNull(released.timer);

        released.release();
        util = null;

        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertNull(released.timer);
    }

    @Test
    public void aReleasedClientIgnoresTheServiceDeath() {
        ThermalImageUtil released = connect();
        released.release();
        util = null;
        // The death comes after release, so the test expects no notice and no reconnect timer.
        service.kill();

        assertEquals(0, deaths);
        assertNull(released.timer);
    }

    @Test
    public void eachClientUnbindsThroughItsOwnContext() {
        List<ServiceConnection> unbound = new ArrayList<>();
        Context first = new ContextWrapper(app) {
            @Override
            public void unbindService(ServiceConnection connection) {
                unbound.add(connection);
                super.unbindService(connection);
            }
        };
        // Built on a wrapping context and never idled; connect then builds a second client on the
        // application itself.
        ThermalImageUtil firstClient = new ThermalImageUtil(first);
        connect();
        firstClient.release();

        // Releasing the first client goes exactly once through its own context's unbindService.
        assertEquals(1, unbound.size());
    }

    @Test
    public void everyMeasurementFormGivesTheTemperatureAndTheImage() {
        connect();
        assertEquals(WARM, util.getDataAndBitmap(false, hotImageCallback).getTemperature(), 0.01f);
        assertEquals(WARM, util.getDataAndBitmap(0.5f, false, hotImageCallback).getTemperature(), 0.01f);
        assertEquals(WARM, util.getDataAndBitmap(true, 0.5f, false, hotImageCallback).getTemperature(), 0.01f);
        assertEquals(WARM, util.getDataAndBitmap(0.5f, 3, false, hotImageCallback).getTemperature(), 0.01f);
        assertEquals(WARM, util.getDataAndBitmap(true, 0.5f, 3, false, hotImageCallback).getTemperature(), 0.01f);
        // The only form given a region: the cool corner gives 24.0, while the other forms take no
        // region and give the patch's 36.6.
        assertEquals(COOL, util.getDataAndBitmap(RECTS[1], 0.5f, 3, hotImageCallback).getTemperature(), 0.01f);

        assertEquals(6, images.size());
        assertEquals(80, images.get(0).getWidth());
        assertEquals(64, images.get(0).getHeight());
    }

    @Test
    public void getDataSourseHandsOnEachFrame() {
        connect();
        List<HotImageData> frames = new ArrayList<>();
        util.getDataSourse(3, new HotImageDataListener() {
            @Override
            public void thermalImage(HotImageData temData) {
                frames.add(temData);
            }

            @Override
            public void onTemperatureFail(String e) {
                calls.add("onTemperatureFail");
            }
        });

        assertTrue(calls.isEmpty());
        assertEquals(3, frames.size());
        assertEquals(WARM, frames.get(2).getSourse()[25][35], 0.01f);
    }

    @Test
    public void calibrationBothForms() {
        connect();
        // The service sets its offset to 37.0 - 36.6 = 0.4 from this reading, so later
        // measurements come out 0.4 higher.
        util.calibrationTem_DAT(37.0f, calibrationCallBack);
        // This form leaves the offset as it was, which the 37.0 below shows.
        util.calibrationTem_DAT(calibrationCallBack);

        assertEquals(List.of("onSuccess", "onSuccess"), calls);
        assertEquals(37.0f, util.getDataAndBitmap(false, null).getTemperature(), 0.01f);
    }

    @Test
    public void factorIsSetAndRead() {
        connect();
        assertTrue(util.setFactor(0.9f));
        assertEquals("0.9", util.getFactor());
    }

    @Test
    public void resetAndCatchLogReachTheService() {
        connect();
        util.calibrationTem_DAT(37.0f, calibrationCallBack);
        // reset clears the 0.4 offset set just above, so the measurement below reads 36.6 again.
        util.reset();
        util.catchLog();

        assertEquals(WARM, util.getDataAndBitmap(false, null).getTemperature(), 0.01f);
        assertTrue(serviceLog().contains("catchLog"));
    }

    @Test
    public void olderSettingsReachTheService() {
        connect();
        util.changeSampleTemRecord(36.2f);
        util.setTemScale(1.5f);
        util.set90614EnvirTem(25.0f);

        // Exact list and order: each setting logs one message under the service's tag, with its
        // float written by String.valueOf.
        assertEquals(List.of("changeSampleTemRecord 36.2", "setTemScale 1.5", "set90614EnvirTem 25.0"), serviceLog());
    }

    @Test
    public void moduleInfo() {
        connect();
        // Records a distance of 1.5, which getDistanceInfo reports below.
        util.getDataAndBitmap(1.5f, false, null);
        util.calibrationTem_DAT(37.0f, calibrationCallBack);

        assertArrayEquals(new int[]{TemperatureServiceStandIn.MODULE}, util.getUsingModule());
        // Parsed and compared within 0.01 because 37.0f - 36.6f is not exactly 0.4 as a float, so
        // its string need not read "0.4".
        assertEquals(0.4f, Float.parseFloat(util.getVendorCompensate(0)), 0.01f);
        assertEquals("1.5", util.getDistanceInfo().get("distance"));
    }

    @Test
    public void largePerspectiveDataIsTheWholeFrame() {
        connect();
        float[][] frame = util.getLargePerspectiveData();

        assertEquals(64, frame.length);
        assertEquals(80, frame[0].length);
        assertEquals(WARM, frame[25][35], 0.01f);
        assertEquals(COOL, frame[0][0], 0.01f);
    }

    @Test
    public void regionsGiveTheirHottestCells() {
        connect();
        TemperatureBigData data = util.TP53getData(RECTS);
        // Every patch cell holds 36.6; the expected point is the top-left one, column 30, row 20,
        // the first in row order.
        assertArrayEquals(new float[]{30, 20, WARM}, data.getPointList().get(0), 0.01f);
        assertArrayEquals(new float[]{0, 0, COOL}, data.getPointList().get(1), 0.01f);
        // 8 header bytes plus 2 bytes for each of 80 x 64 = 5120 cells.
        assertEquals(10248, data.getRawData().length);

        data = util.TP53getData(RECTS, 2);
        assertArrayEquals(new float[]{30, 20, WARM}, data.getPointList().get(0), 0.01f);
        assertEquals("2.0", util.getDistanceInfo().get("distance"));
    }

    @Test
    public void guideDataFlowsUntilStopped() {
        connect();
        List<TemperatureBigData> received = new ArrayList<>();
        util.getGuideData(new GuideDataCallBack.Stub() {
            @Override
            public void callBackData(TemperatureBigData data) {
                received.add(data);
            }
        });
        util.setGuideRect(RECTS, 2);
        util.stopGetGuideData();
        // After stopGetGuideData this call reaches no callback, so only the first one was
        // received.
        util.setGuideRect(RECTS, 2);

        assertEquals(1, received.size());
        assertArrayEquals(new float[]{30, 20, WARM}, received.get(0).getPointList().get(0), 0.01f);
    }

    @Test
    public void colourMapOfTheRegions() {
        connect();
        TemperatureBigData data = util.TP53getData(RECTS);
        Bitmap map = util.TP53createBitmap(RECTS, data.getPointList(), data.getRawData(), 2);

        // Ten pixels per cell: 80 x 10 by 64 x 10.
        assertEquals(800, map.getWidth());
        assertEquals(640, map.getHeight());
        // Pixel (350, 250) is column 35, row 25, a warm cell; the expected table index is the
        // tenths of a degree less 50, 366 - 50 = 316.
        assertColour(util.pixelColorArray[366 - 50], map.getPixel(350, 250));
        // Pixel (600, 500) is column 60, row 50, a cool cell: 240 - 50 = 190.
        assertColour(util.pixelColorArray[240 - 50], map.getPixel(600, 500));
        // the first rect's outline, around the warm patch, darkens the cells it crosses
        assertTrue(brightness(map.getPixel(300, 250)) < brightness(map.getPixel(305, 250)) * 0.6);
        // x 300 and y 200 are the rect's left and top edges, column 30 and row 20 times ten
        // pixels; 305 and 205 lie just inside.
        assertTrue(brightness(map.getPixel(350, 200)) < brightness(map.getPixel(350, 205)) * 0.6);
    }

    @Test
    public void notConnectedCallsFailOrGiveNothing() {
        // The looper is not idled, so the binding never completes and every call below finds no
        // service.
        util = new ThermalImageUtil(app, listener);
        List<String> failures = new ArrayList<>();

        util.calibrationTem_DAT(calibrationCallBack);
        util.calibrationTem_DAT(37.0f, calibrationCallBack);
        assertNull(util.getDataAndBitmap(false, hotImageCallback));
        assertNull(util.getDataAndBitmap(0.5f, false, hotImageCallback));
        assertNull(util.getDataAndBitmap(true, 0.5f, false, hotImageCallback));
        assertNull(util.getDataAndBitmap(0.5f, 3, false, hotImageCallback));
        assertNull(util.getDataAndBitmap(true, 0.5f, 3, false, hotImageCallback));
        assertNull(util.getDataAndBitmap(RECTS[0], 0.5f, 3, hotImageCallback));
        util.getDataSourse(1, new HotImageDataListener() {
            @Override
            public void thermalImage(HotImageData temData) {
                failures.add("thermalImage");
            }

            @Override
            public void onTemperatureFail(String e) {
                failures.add("onTemperatureFail");
            }
        });

        // Two onFail from the calibrations, then one onTemperatureFail, with a null result, for
        // each of the six measurement forms.
        assertEquals(List.of("onFail", "onFail", "onTemperatureFail", "onTemperatureFail", "onTemperatureFail",
                "onTemperatureFail", "onTemperatureFail", "onTemperatureFail"), calls);
        // getDataSourse reports its failure to its own listener only, not to calls.
        assertEquals(List.of("onTemperatureFail"), failures);
        assertFalse(util.setFactor(0.9f));
        assertNull(util.getFactor());
        assertNull(util.getUsingModule());
        assertNull(util.getVendorCompensate(0));
        assertNull(util.getLargePerspectiveData());
        assertNull(util.getDistanceInfo());
        assertNull(util.TP53getData(RECTS));
        assertNull(util.TP53getData(RECTS, 2));
    }

    @Test
    public void deadBinderWhileConnectedGivesNothing() {
        connect();
        // as if linking to the death had failed: no death notice reaches the client
        service.linkToDeath(null, 0);
        service.kill();

        // With no death notice the util still counts itself connected while the binder is dead.
        assertTrue(util.isConneted);
        // The test expects an empty String here but null from getFactor, and no callback for the
        // failed measurement.
        assertEquals("", util.getVendorCompensate(0));
        assertNull(util.getFactor());
        assertFalse(util.setFactor(0.9f));
        assertNull(util.getDataAndBitmap(false, hotImageCallback));
        assertTrue(calls.isEmpty());
    }

    @Test
    public void colourMapClampsToTheTableEndsAndStartsAtTheBottomRight() {
        connect();
        // 43.0 °C is above the colour range, 4.0 °C is below the sensor's range and comes out as 0
        assertColour(util.pixelColorArray[359], util.TP53createBitmap(null, null, rawFrame(3161, 3161), 0).getPixel(400, 320));
        // 2771 is (2771 - 2731) / 10 = 4.0 °C.
        assertColour(util.pixelColorArray[0], util.TP53createBitmap(null, null, rawFrame(2771, 2771), 0).getPixel(400, 320));

        // the first ten samples of the first ten rows warm, all else cool
        Bitmap map = util.TP53createBitmap(null, null, rawFrame(3097, 2971), 0);
        // Samples are stored last cell first, so samples 0 to 9 of sample rows 0 to 9 are cells in
        // rows 54 to 63, columns 70 to 79; pixel (760, 600) is column 76, row 60, a warm cell.
        assertColour(util.pixelColorArray[366 - 50], map.getPixel(760, 600));
        assertColour(util.pixelColorArray[240 - 50], map.getPixel(40, 40));
    }

    @Test
    public void dataSurvivesAParcel() {
        Parcel parcel = Parcel.obtain();
        new TemperatureData(WARM).writeToParcel(parcel, 0);
        new HotImageData(new float[][]{{1, 2}, {3, 4}}).writeToParcel(parcel, 0);
        new TemperatureBigData(List.of(new float[]{30, 20, WARM}), new byte[]{1, 2}).writeToParcel(parcel, 0);
        new DistanceInfo(java.util.Map.of("distance", "1.5")).writeToParcel(parcel, 0);
        // Rewinds so the objects are read back in the order written; each CREATOR reads only its
        // own fields, so reading them out of order would misread them.
        parcel.setDataPosition(0);

        assertEquals(WARM, TemperatureData.CREATOR.createFromParcel(parcel).getTemperature(), 0f);
        assertArrayEquals(new float[]{3, 4}, HotImageData.CREATOR.createFromParcel(parcel).getSourse()[1], 0f);
        TemperatureBigData big = TemperatureBigData.CREATOR.createFromParcel(parcel);
        assertArrayEquals(new float[]{30, 20, WARM}, big.getPointList().get(0), 0f);
        assertArrayEquals(new byte[]{1, 2}, big.getRawData());
        assertEquals("1.5", DistanceInfo.CREATOR.createFromParcel(parcel).getMap().get("distance"));
        parcel.recycle();
    }

    /** A raw frame whose first ten samples of each of its first ten rows of samples are warm. */
    private static byte[] rawFrame(int warm, int cool) {
        byte[] raw = new byte[8 + 2 * 5120];
        for (int n = 0; n < 5120; n++) {
            // n / 80 is the sample's row in storage order and n % 80 its place in that row.
            int sample = n / 80 < 10 && n % 80 < 10 ? warm : cool;
            // Low byte first, then the next 8 bits; the (byte) cast keeps only the low 8 bits.
            raw[8 + 2 * n] = (byte) sample;
            raw[9 + 2 * n] = (byte) (sample >> 8);
        }
        return raw;
    }

    /**
     * Sum of the three channels, 0 to 765, used to compare an outline pixel with one just inside.
     */
    private static int brightness(int colour) {
        return Color.red(colour) + Color.green(colour) + Color.blue(colour);
    }

    /** The bitmap is RGB 565 and smoothing moves a cell by a tenth of a degree: channels differ by a little. */
    private static void assertColour(int expected, int actual) {
        String message = Integer.toHexString(expected) + " vs " + Integer.toHexString(actual);
        // RGB 565 keeps 5 bits of red and blue, which means steps of 8 in a 0 to 255 channel, so
        // each channel may differ by up to 8.
        assertTrue(message, Math.abs(Color.red(expected) - Color.red(actual)) <= 8);
        assertTrue(message, Math.abs(Color.green(expected) - Color.green(actual)) <= 8);
        assertTrue(message, Math.abs(Color.blue(expected) - Color.blue(actual)) <= 8);
    }
}
