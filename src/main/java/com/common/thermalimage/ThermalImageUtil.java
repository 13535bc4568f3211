/*
 * Wraps a remote temperature service reached over AIDL, and turns raw thermal frames into colored
 * bitmaps. Construction binds through the context. onServiceConnected stores the
 * ITemperatureService proxy, sets isConneted and registers a death recipient. If the binder dies,
 * the proxy is dropped and a Timer keeps rebinding until isConneted is true again. Every public
 * service method checks isConneted and whether the binder is alive before forwarding. A
 * RemoteException is printed and turns into a null, false or silent return. TP53createBitmap and
 * selectTemColor work without the service: they decode a 64x80 frame, filter it and paint it
 * through a color lookup table.
 */
package com.common.thermalimage;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ThermalImageUtil {
    private static final String TAG = ThermalImageUtil.class.getSimpleName();
    /**
     * The context given at construction. init binds through it and release unbinds through it.
     */
    private Context mContext;
    /**
     * Proxy for the remote service. It is set in onServiceConnected and cleared on disconnect or
     * binder death, so every caller checks it for null and liveness first.
     */
    private ITemperatureService devServ;
    /**
     * Raw binder from onServiceConnected. It carries the death link registered there.
     */
    private IBinder mBinder;
    /**
     * Receives connection-success and binder-death events. It may be null, and every use checks
     * for that.
     */
    private ThermalImageListener mListener;

    /**
     * Used only to timestamp the start and end log lines of the data calls, to millisecond
     * precision.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
    /**
     * Written from the service connection, the death recipient and the reconnect timer, and read
     * as the first gate by every forwarding method.
     */
    boolean isConneted = false;

    public ThermalImageUtil(Context mContext)
    {
        this.mContext = mContext;

        // Outside an incoming binder call, Binder.getCallingUid returns this process's own uid, so
        // this logs the package tied to that uid. split keeps only the text before the first
        // colon.
        String pkgName = mContext.getPackageManager().getNameForUid(Binder.getCallingUid()) ;
        Log.i(TAG, "调用服务的应用包名:"+pkgName.split(":")[0]);

        // Binding starts during construction, so the object begins connecting as soon as it is
        // created.
        init();
    }

    public ThermalImageUtil(Context mContext, ThermalImageListener listener)
    {
        this.mContext = mContext;
        this.mListener = listener;

        String pkgName = mContext.getPackageManager().getNameForUid(Binder.getCallingUid()) ;
        Log.i(TAG, "调用服务的应用包名:"+pkgName.split(":")[0]);

        init();
    }

    protected void init ()
    {
        Log.i(TAG,"连接服务");
        Intent intent = new Intent();
        // An implicit intent limited to one package by setPackage, so bindService resolves only to
        // the temperature service app. BIND_AUTO_CREATE starts the service if it is not running.
        intent.setAction("com.telpo.action.temperature");
        intent.setPackage("com.telpo.temperatureservice");
        mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);

        try {
            // bindService returns before the connection callback runs, so the calling thread
            // pauses one second after the request. Any interruption is ignored.
            Thread.sleep(1000);
        }
        catch (Exception e)
        {

        }
    }


    /**
     * A listener set here after the connection is already up receives no
     * onThermalImageInitSuccess. That event fires only from onServiceConnected.
     */
    public void setThermalImageListener(ThermalImageListener listener) {
        this.mListener = listener;
    }

    /**
     * onThermalImageInitSuccess is raised from onServiceConnected, and onThermalDeath from
     * binderDied.
     */
    public interface ThermalImageListener{
        void onThermalImageInitSuccess();
        void onThermalDeath();
    }

    /**
     * Holds the bind lifecycle. It is the same object passed to bindService in init and to
     * unbindService in release.
     */
    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Log.i(TAG,"连接断开 onServiceDisconnected");
            // Clearing the proxy and the flag makes every forwarding method return its failure
            // value until the next connect.
            devServ = null;
            isConneted = false;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG,"连接成功 onServiceConnected");
            isConneted = true;
            mBinder = service;
            // asInterface wraps the raw binder into the typed proxy that every call below goes
            // through.
            devServ = ITemperatureService.Stub.asInterface(mBinder);

            try {
                // Registering the death recipient makes binderDied fire if the service process
                // dies. If linking throws, the connection stays in use but no reconnect will be
                // triggered.
                mBinder.linkToDeath(mDeathRecipient, 0);
                Log.d(TAG, "注册服务死亡代理");
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            if (mListener != null)
            {
                mListener.onThermalImageInitSuccess();
            }
        }
    };

    /**
     * Runs when the linked binder dies. It marks the link down, notifies the listener, drops the
     * proxy and starts the reconnect timer.
     */
    private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            // The flag is cleared first, so calls racing with this handler fail fast instead of
            // using a dead proxy.
            isConneted = false;
            Log.e(TAG, "绑定的service异常断开连接 enter Service binderDied ");
            if (mListener != null)
            {
                mListener.onThermalDeath();
            }

            if (devServ != null) {
                // Unlinking before nulling the proxy keeps the dead binder from holding this
                // recipient.
                devServ.asBinder().unlinkToDeath(mDeathRecipient, 0);
                devServ = null;
            }   //释放资源

            //定时尝试重新连接服务
            startContinueTimer();
        }
    };

    /**
     * Non-null only while a reconnect loop is scheduled. startContinueTimer and stopContinueTimer
     * use that null check to keep at most one loop.
     */
    Timer timer;

    private void startContinueTimer(){
        // The null check means repeated binder deaths do not stack several reconnect loops.
        if(timer == null){
            timer = new Timer();
            // First try after 1000 ms, then every 2000 ms, on the Timer's own thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The loop ends itself once onServiceConnected has set the flag. Until then
                    // each tick calls init, which issues a new bindService and sleeps one second
                    // on the timer thread.
                    if (isConneted) {
                        stopContinueTimer();
                    } else {
                        Log.i(TAG, "尝试重连");
                        init();
                    }
                }
            }, 1000, 2000);
        }
    }

    private void stopContinueTimer(){
        // cancel stops future ticks. Nulling the field lets a later binder death create a fresh
        // Timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Forwards a reset to the service. Like the other void forwarders, it does nothing when
     * disconnected and only prints a RemoteException.
     */
    public void reset()
    {
        Log.i(TAG, "应用调用reset");

        if (!isConneted) {
            Log.i(TAG, "未连接上服务");
            return;
        }

        // isConneted alone is not enough, because the proxy can be null or its binder dead. Each
        // forwarding method also checks both.
        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                devServ.reset();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Asks the service to capture module data. It is a silent no-op when the service is
     * unreachable.
     */
    public void catchLog()
    {
        //抓取热成像模组数据
        Log.i(TAG, "应用调用catchLog");
        if (!isConneted) {
            Log.i(TAG, "未连接上服务");
            return;
        }

        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                devServ.catchLog();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 校准温度
     */
    @Deprecated
    public void calibrationTem_DAT(CalibrationCallBack callback)
    {
        // When disconnected, failure is reported through callback.onFail. Exceptions thrown by the
        // callback itself are swallowed.
        Log.i(TAG, "应用调用calibrationTem_DAT");
        if (!isConneted) {
            Log.i(TAG, "未连接上服务");
            try {
                if (callback != null)
                {
                    callback.onFail("connect service fail,please restart your app or check the TemperatureService app is installed");
                }
            }
            catch (Exception e)
            {

            }
            return;
        }

        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                // The AIDL callback object is passed straight to the service, so the result
                // arrives through it rather than through a return value.
                devServ.calibrationTem_DAT(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 校准温度，以测温枪测得的温度作为参数
     * @param temFromGun 测温枪测得的温度
     * @param callback 回调
     */
    @Deprecated
    public void calibrationTem_DAT(float temFromGun, CalibrationCallBack callback)
    {
        // Same flow as the overload above, but it sends the reference reading from temFromGun to
        // calibrationTem_DATfromGun.
        Log.i(TAG, "应用调用calibrationTem_DAT_temFromGun");
        if (!isConneted) {
            Log.i(TAG, "未连接上服务");
            try {
                if (callback != null)
                {
                    callback.onFail("connect service fail,please restart your app or check the TemperatureService app is installed");
                }
            }
            catch (Exception e)
            {

            }
            return;
        }

        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                devServ.calibrationTem_DATfromGun(temFromGun, callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the service's own boolean. false covers three cases: no connection, a dead binder or
     * a RemoteException.
     */
    public boolean setFactor(float factor) {
        Log.i(TAG, "应用调用setFactor:"+factor);
        if (!isConneted) {
            Log.i(TAG, "未连接上服务");
            return false;
        }

        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                return devServ.setFactor(factor);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return false;
    }
    /**
     * The only synchronized method here. Concurrent getFactor calls on one instance are
     * serialised, but the other methods are not.
     */
    public synchronized String getFactor() {
        Log.i(TAG, "应用调用getFactor");
        if (!isConneted) {
            Log.i(TAG, "未连接上服务");
            return null;
        }

        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                String factor = devServ.getFactor();
                Log.i(TAG, "应用调用getFactor="+factor);
                return factor;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Each getDataAndBitmap overload follows the same flow. When disconnected it reports
     * onTemperatureFail on the callback and returns null. Otherwise it returns what the service
     * returns, or null on a dead binder or RemoteException. The overloads differ only in the
     * service method and arguments.
     */
    public TemperatureData getDataAndBitmap(boolean needRecordTemAuto, HotImageCallback callBack)
    {
        Log.i(TAG, "应用调用getDataAndBitmap开始时间:"+sdf.format(new Date()));
        if (!isConneted) {
            Log.i(TAG, "未连接上服务");
            try {
                if (callBack != null)
                {
                    callBack.onTemperatureFail("connect service fail,please restart your app or check the TemperatureService app is installed");
                }
            }
            catch (Exception e)
            {

            }
            return null;
        }

        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {

                // Result data is returned to the caller, and the same callback is handed to the
                // service as well.
                TemperatureData data = devServ.getDataAndBitmap(needRecordTemAuto, callBack);
                Log.i(TAG, "应用调用getDataAndBitmap结束时间:"+sdf.format(new Date()));
                return data;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * @param distanceFromApp 距离
     * @param needRecordTemAuto 是否自动记录温度
     * @param callBack 回调
     */
    public TemperatureData getDataAndBitmap(float distanceFromApp, boolean needRecordTemAuto,HotImageCallback callBack)
    {
        // Passes the distance on to getDataAndBitmapByFix.
        Log.i(TAG, "应用调用getDataAndBitmap开始时间:"+sdf.format(new Date()));
        if (!isConneted) {
            Log.i(TAG, "未连接上服务");
            try {
                if (callBack != null)
                {
                    callBack.onTemperatureFail("connect service fail,please restart your app or check the TemperatureService app is installed");
                }
            }
            catch (Exception e)
            {

            }
            return null;
        }

        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {

                TemperatureData data = devServ.getDataAndBitmapByFix(distanceFromApp, needRecordTemAuto,callBack);
                Log.i(TAG, "应用调用getDataAndBitmap结束时间:"+sdf.format(new Date()));
                return data;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 可手动选择使用快速测温模式
     * @param fastMode   true-快速测温模式，false-传感器默认模式
     * @param distanceFromApp  距离
     * @param needRecordTemAuto  是否自动记录温度
     * @param callback  回调
     */
    public TemperatureData getDataAndBitmap(boolean fastMode, float distanceFromApp,boolean needRecordTemAuto,
                                            HotImageCallback callback)
    {
        // Passes the fastMode flag and the distance on to getDataAndBitmap_fastMode_distance.
        Log.i(TAG, "应用调用getDataAndBitmap开始时间:"+sdf.format(new Date()));
        if (!isConneted) {
            Log.i(TAG, "未连接上服务");
            try {
                if (callback != null)
                {
                    callback.onTemperatureFail("connect service fail,please restart your app or check the TemperatureService app is installed");
                }
            }
            catch (Exception e)
            {

            }
            return null;
        }

        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {

                TemperatureData data = devServ.getDataAndBitmap_fastMode_distance(fastMode, distanceFromApp, needRecordTemAuto,callback);
                Log.i(TAG, "应用调用getDataAndBitmap结束时间:"+sdf.format(new Date()));
                return data;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * @param distanceFromApp  距离
     * @param frames  获取数据帧数
     * @param needRecordTemAuto  是否自动记录温度
     * @param callback  回调
     */
    public TemperatureData getDataAndBitmap(float distanceFromApp, int frames, boolean needRecordTemAuto, HotImageCallback callback)
    {
        // Passes the frame count on with the distance to getDataAndBitmap_distance_frames.
        Log.i(TAG, "应用调用getDataAndBitmap开始时间:"+sdf.format(new Date()));
        if (!isConneted) {
            Log.i(TAG, "未连接上服务");
            try {
                if (callback != null)
                {
                    callback.onTemperatureFail("connect service fail,please restart your app or check the TemperatureService app is installed");
                }
            }
            catch (Exception e)
            {

            }
            return null;
        }

        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {

                TemperatureData data = devServ.getDataAndBitmap_distance_frames(distanceFromApp, frames, needRecordTemAuto,callback);
                Log.i(TAG, "应用调用getDataAndBitmap结束时间:"+sdf.format(new Date()));
                return data;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 可手动选择使用快速测温模式，可手动选择获取数据帧数
     *
     * @param fastMode           true-快速测温模式，false-传感器默认模式
     * @param distanceFromApp    距离
     * @param frames             获取数据帧数
     * @param needRecordTemAuto  是否自动记录温度
     * @param callback           回调
     */
    public TemperatureData getDataAndBitmap(boolean fastMode,float distanceFromApp, int frames, boolean needRecordTemAuto, HotImageCallback callback)
    {
        // Combines fastMode, distance and frame count in one service call.
        Log.i(TAG, "应用调用getDataAndBitmap开始时间:"+sdf.format(new Date()));
        if (!isConneted) {
            Log.i(TAG, "未连接上服务");
            try {
                if (callback != null)
                {
                    callback.onTemperatureFail("connect service fail,please restart your app or check the TemperatureService app is installed");
                }
            }
            catch (Exception e)
            {

            }
            return null;
        }

        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {

                TemperatureData data = devServ.getDataAndBitmap_fastMode_distance_frames(fastMode, distanceFromApp, frames, needRecordTemAuto,callback);
                Log.i(TAG, "应用调用getDataAndBitmap结束时间:"+sdf.format(new Date()));
                return data;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 矩形窗口手动设置
     * @param rect 矩形框
     * @param distanceFromApp 距离
     * @param frames 获取数据帧数
     * @param callback 回调
     */
    public TemperatureData getDataAndBitmap(Rect rect,float distanceFromApp, int frames,HotImageCallback callback)
    {
        // Unlike the other overloads, it sends no needRecordTemAuto flag. The service receives
        // only the rectangle, distance and frame count.
        Log.i(TAG, "应用调用getDataAndBitmap开始时间:"+sdf.format(new Date()));
        if (!isConneted) {
            Log.i(TAG, "未连接上服务");
            try {
                if (callback != null)
                {
                    callback.onTemperatureFail("connect service fail,please restart your app or check the TemperatureService app is installed");
                }
            }
            catch (Exception e)
            {

            }
            return null;
        }

        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {

                TemperatureData data = devServ.getDataAndBitmap_rect_distance_frames(rect, distanceFromApp, frames, callback);
                Log.i(TAG, "应用调用getDataAndBitmap结束时间:"+sdf.format(new Date()));
                return data;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Delivers frames asynchronously through listener rather than returning them.
     */
    public void getDataSourse(int frames, HotImageDataListener listener)
    {
        Log.i(TAG, "应用调用getDataSourse开始时间:"+sdf.format(new Date()));
        if (!isConneted) {
            Log.i(TAG, "未连接上服务");
            try {
                if (listener != null)
                {
                    listener.onTemperatureFail("connect service fail,please restart your app or check the TemperatureService app is installed");
                }
            }
            catch (Exception e)
            {

            }
            return ;
        }

        try {
            // When the proxy is null or its binder dead, the listener is told of a permission
            // failure and nothing is forwarded. Exceptions from the listener are swallowed.
            if (listener != null && (devServ == null || !devServ.asBinder().isBinderAlive()))
            {
                listener.onTemperatureFail("you have not pemission to get the sourse sourse");
            }
        }
        catch (Exception e)
        {

        }


        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                // An anonymous Stub adapts the caller's listener to the AIDL callback. Service
                // calls into it run on a binder thread, and a null listener drops every frame.
                devServ.getDataSourse(frames, new HotImageDataCallback.Stub()
                {
                    @Override
                    public void thermalImage(HotImageData temData) throws RemoteException {
                        if (listener != null)
                        {
                            listener.thermalImage(temData);
                        }
                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * @param temNoCorrect 未修正温度
     */
    @Deprecated
    public void changeSampleTemRecord(float temNoCorrect)
    {
        // A silent no-op when the service is unreachable, like the other void forwarders.
        Log.i(TAG, "应用调用changeSampleTemRecord");
        if (!isConneted) {
            Log.i(TAG, "未连接上服务");
            return;
        }

        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                devServ.changeSampleTemRecord(temNoCorrect);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the service's array unchanged. null means no connection or a failed call.
     */
    public int[] getUsingModule()
    {
        Log.i(TAG, "应用调用getUsingModule");
        if (!isConneted) {
            Log.i(TAG, "未连接上服务");
            return null;
        }

        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                return devServ.getUsingModule();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Deprecated
    public void setTemScale(float temScale)
    {
        // Forwards the scale value unchanged to the service.
        Log.i(TAG, "应用调用setTemScale:"+temScale);
        if (!isConneted) {
            Log.i(TAG, "未连接上服务");
            return;
        }

        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                devServ.setTemScale(temScale);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置红外的环境温度
     * @param set90614EnvirTem 环境温度
     */
    @Deprecated
    public void set90614EnvirTem(float set90614EnvirTem)
    {
        // Forwards the ambient temperature unchanged to the service.
        Log.i(TAG, "应用调用set90614EnvirTem:"+set90614EnvirTem);
        if (!isConneted) {
            Log.i(TAG, "未连接上服务");
            return;
        }

        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                devServ.set90614EnvirTem(set90614EnvirTem);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public float[][] getLargePerspectiveData()
    {
        Log.i(TAG, "应用调用getLargePerspectiveData");
        if (!isConneted) {
            Log.i(TAG, "未连接上服务");
            return null;
        }

        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                // Only a RemoteException is caught here. The wrapper from the service is unwrapped
                // with getSourse to give a 2D float grid.
                return devServ.getLargePerspectiveData().getSourse();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    public Map<String, String> getDistanceInfo()
    {
        Log.i(TAG, "应用调用getDistanceInfo");
        if (!isConneted) {
            Log.i(TAG, "未连接上服务");
            return null;
        }

        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                // The wrapper from the service is unwrapped with getMap before it is returned.
                return devServ.getDistanceInfo().getMap();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public TemperatureBigData TP53getData(Rect[] rect,int veryDistance)
    {
        Log.i(TAG, "应用调用TP53getData");
        if (!isConneted) {
            Log.i(TAG, "未连接上服务");
            return null;
        }

        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                // Both the rectangles and veryDistance go to TP53getData_Distance.
                return devServ.TP53getData_Distance(rect,veryDistance);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Starts a guide data stream delivered through callBack. stopGetGuideData ends it on the
     * service side.
     */
    public void getGuideData(GuideDataCallBack callBack)
    {
        Log.i(TAG, "应用调用getGuideData");
        if (!isConneted) {
            Log.i(TAG, "未连接上服务");
            return;
        }

        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                devServ.getGuideData(callBack);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @param rect 输入矩形框
     * @param veryDistance 距离
     */
    public void setGuideRect(Rect[] rect,int veryDistance)
    {
        Log.i(TAG, "应用调用getGuideData");
        if (!isConneted) {
            Log.i(TAG, "未连接上服务");
            return;
        }

        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                // The rectangles and distance are sent to the service, with no result returned.
                devServ.setGuideRect(rect,veryDistance);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void stopGetGuideData()
    {
        Log.i(TAG, "应用调用stopGetGuideData");
        if (!isConneted) {
            Log.i(TAG, "未连接上服务");
            return;
        }

        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                devServ.stopGetGuideData();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @param rect 矩形框
     */
    public TemperatureBigData TP53getData(Rect[] rect)
    {
        Log.i(TAG, "应用调用TP53getData");
        if (!isConneted) {
            Log.i(TAG, "未连接上服务");
            return null;
        }

        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                // Like the overload above, but without a distance, calling TP53getData.
                return devServ.TP53getData(rect);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * A null return means no connection. An empty string means the service was unreachable or the
     * call failed.
     */
    public String getVendorCompensate(int storageID)
    {
        Log.i(TAG, "应用调用getVendorCompensate");
        if (!isConneted) {
            Log.i(TAG, "未连接上服务");
            return null;
        }

        if (devServ != null && devServ.asBinder().isBinderAlive()) {
            try {
                return devServ.getVendorCompensate(storageID);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Decodes one raw frame into a 64x80 grid of Celsius values, smooths it and paints each cell
     * as a 10x10 pixel block. Any exception is printed, and the return is null, or a bitmap only
     * partly drawn if the failure came after it was created.
     */
    public Bitmap TP53createBitmap(Rect[] recttangle, List<float[]> piontlst, byte[] bt,int veryDistance)
    {
        long bitmapStartTime = System.currentTimeMillis();
        Bitmap mbmpTest = null;
        try
        {
            final int ArrayLength = 64;
            final int ArrayWidth = 80;
            float temData[][] = new float[ArrayLength][ArrayWidth];
            int tempDataLength = 10240;
            String temp_string = null;
            // Skips an 8-byte header and keeps 10240 bytes, two per cell for 5120 = 64 x 80 cells.
            // If bt is shorter, Arrays.copyOfRange pads the copy with zero bytes.
            byte[] tempData2 = Arrays.copyOfRange(bt, 8, 10248);
            int j = 63;
            int k = 79;
            int temp_value = 0, tempValue_int;
            int[][] originIntData = new int[ArrayLength][ArrayWidth];
            //原始数据按小端16位读取，倒序填入
            for(int i = 0; i < tempDataLength - 1; i += 2)
            {
                try
                {
                    // The hex-string round trip yields the same unsigned 16-bit value as the
                    // masked expression itself.
                    temp_string = Integer.toHexString(((tempData2[i + 1] << 8) & 0xff00) | (tempData2[i] & 0xff));
                    tempValue_int = Integer.parseInt(temp_string, 16);
                    originIntData[j][k] = tempValue_int;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                k--;
                if(k < 0)
                {
                    k = ArrayWidth - 1;
                    j--;
                }
            }

            // Resets the write cursor so the Celsius pass below walks the cells in the same
            // reversed order as the first pass.
            j = 63;
            k = 79;
            // median_filt takes a flat row-major array (index = 80 * row + col), so the grid is
            // flattened here and copied back after filtering.
            int[] tempOriginIntData = new int[ArrayLength * ArrayWidth];
            for(int i = 0; i < ArrayLength; i++)
            {
                for(int z = 0; z < ArrayWidth; z++) {
                    tempOriginIntData[ArrayWidth * i + z] = originIntData[i][z];
                }
            }

            try
            {
                // If the filter throws, the unfiltered values are kept.
                tempOriginIntData = UtilForTP54_origin_jar.median_filt(tempOriginIntData);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            for(int i = 0; i < ArrayLength; i++)
            {
                for(int z = 0; z < ArrayWidth; z++) {
                    originIntData[i][z] = tempOriginIntData[ArrayWidth * i + z];
                }
            }

            //开尔文(0.1K)转摄氏度
            for(int i = 0; i < tempDataLength - 1; i += 2)
            {
                try
                {
                    // Raw values are tenths of a kelvin. Subtracting 2731 gives tenths of a degree
                    // Celsius, so 2859 becomes 128. Anything outside 0..1000 (0 to 100.0 C)
                    // becomes 0.
                    temp_value = originIntData[j][k] - 2731;
                    if(temp_value > 1000 || temp_value < 0)
                    {
                        temp_value = 0;
                    }
                    if(temp_value < 0){
                        temp_value = Math.abs(temp_value);
                        temData[j][k] = Float.valueOf("-"+temp_value/10+"."+temp_value%10);
                    }else {
                        // Rebuilds the value as decimal text: 128 becomes "12" + "." + "8", parsed
                        // as 12.8.
                        temData[j][k] = Float.valueOf(temp_value/10+"."+temp_value%10);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                k--;
                if(k < 0){
                    k = ArrayWidth - 1;
                    j--;
                }
            }

            try
            {
                // Gaussian smoothing is called with 5 on the Celsius grid. If it throws, the
                // unsmoothed grid is kept.
                temData = UtilForTP54_origin_jar.gaussian(temData, 5);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            //边缘两行两列用相邻数据填充
            for(int a = 0; a < 2; a++) {
                for (int b = 0; b < ArrayWidth; b++) {
                    temData[a][b] = temData[2][b];
                }
            }

            for(int a = 62; a < ArrayLength; a++) {
                for (int b = 0; b < ArrayWidth; b++) {
                    temData[a][b] = temData[61][b];
                }
            }

            for(int b = 0; b < 2; b++) {
                for (int a = 0; a < ArrayLength; a++) {
                    temData[a][b] = temData[a][2];
                }
            }

            for(int b = 78; b < ArrayWidth; b++) {
                for (int a = 0; a < ArrayLength; a++) {
                    temData[a][b] = temData[a][77];
                }
            }

            //初始化bitmap
            int w = 10 * ArrayWidth;
            int h = 10 * ArrayLength;
            mbmpTest = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            Canvas canvasTemp = new Canvas(mbmpTest);
            canvasTemp.drawColor(Color.WHITE);
            Paint p = new Paint();

            // Fixed color range: readings at or below 5 C all get the first table color, and
            // readings of 40.9 C or more get the color at index 359.
            final double masterTemMin = 5.00, masterTemMax = 41.00;

            for(int i = 0; i < ArrayLength; i++) {
                for (int z = 0; z < ArrayWidth; z++) {
                    // The paint style is still the default fill here, so every cell is drawn as a
                    // solid block. Compensation is 0.
                    p.setColor(selectTemColor(0,temData[i][z], (float)masterTemMin, (float) masterTemMax));
                    canvasTemp.drawRect(new Rect(z * 10, i * 10, z * 10
                            + 10, (i + 1) * 10), p);
                }
            }

            if (recttangle != null)
            {
                for (int i = 0; i < recttangle.length; i++)
                {
                    // The style switches to stroke only after every cell is filled, so rectangles
                    // are drawn as black outlines. Their coordinates are in sensor cells and are
                    // scaled by 10 to pixels.
                    p.setStyle(Paint.Style.STROKE);
                    p.setColor(Color.BLACK);
                    canvasTemp.drawRect(new Rect(recttangle[i].left * 10, recttangle[i].top * 10, recttangle[i].right * 10, recttangle[i].bottom * 10), p);
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        long bitmapterminalTime = System.currentTimeMillis();
        // A run over 250 ms, including the decode, filters and drawing, triggers a shell command
        // that force-stops the temperature service package. The bitmap is still returned.
        if(bitmapterminalTime - bitmapStartTime > 250)
        {
            Log.d("tappp","bitmap time > 250, restart service");
            ShellUtils.execCommand("am force-stop com.telpo.temperatureservice", true);
        }

        return mbmpTest;
    }

    /**
     * Color lookup read only by selectTemColor, indexed by tenths of a degree above the range
     * start. Color.red, green and blue are applied to each entry.
     */
    int[] pixelColorArray = new int[]{
            -16771585, -16771073, -16770561, -16770049, -16769281, -16768513, -16768001, -16767489, -16766977, -16766465, -16765697, -16764929, -16764161, -16763393, -16762881, -16762113,
            -16761345, -16760577, -16759809, -16759041, -16758273, -16757505, -16756737, -16755969, -16755201, -16754177, -16753409, -16752641, -16751873, -16751105, -16750337, -16749313,
            -16748545, -16747777, -16747009, -16745985, -16745217, -16744449, -16743681, -16742913, -16742145, -16741121, -16740353, -16739585, -16738817, -16738049, -16737281, -16736257,
            -16735489, -16734721, -16733953, -16732929, -16732161, -16731393, -16730881, -16730113, -16729345, -16728577, -16727809, -16727041, -16726273, -16725761, -16724993, -16724225,
            -16723457, -16722689, -16722177, -16721409, -16720897, -16720385, -16719873, -16719105, -16718337, -16717825, -16717313, -16716801, -16716289, -16715777, -16715265, -16714753,
            -16714242, -16713988, -16713477, -16712966, -16712454, -16712199, -16711945, -16711690, -16711692, -16711694, -16711696, -16711698, -16711700, -16711702, -16711704, -16711706,
            -16711709, -16711712, -16711714, -16711716, -16711719, -16711722, -16711725, -16711728, -16711731, -16711734, -16711737, -16711741, -16711744, -16711747, -16711750, -16711753,
            -16711756, -16711760, -16711764, -16711768, -16711771, -16711775, -16711778, -16711781, -16711785, -16711789, -16711793, -16711797, -16711800, -16711804, -16711808, -16711811,
            -16711814, -16711819, -16711823, -16711826, -16711829, -16711833, -16711838, -16711842, -16711845, -16711849, -16711852, -16711856, -16711859, -16711863, -16711866, -16711869,
            -16711872, -16711876, -16711879, -16711882, -16711885, -16711889, -16711892, -16711895, -16711898, -16711901, -16711904, -16711907, -16711910, -16711913, -16711915, -16711918,
            -16711920, -16711922, -16646388, -16580854, -16515320, -16449786, -16384251, -16253181, -16122111, -16056576, -15991040, -15860224, -15729152, -15663616, -15597824, -15466752,
            -15270144, -15139072, -15073536, -14942464, -14811392, -14614784, -14483712, -14352640, -14221568, -14090496, -13893888, -13697280, -13500672, -13304064, -13172992, -12976384,
            -12779776, -12583168, -12386560, -12189952, -11993344, -11796736, -11665664, -11469056, -11272448, -11010304, -10813696, -10617088, -10420480, -10223872, -10027264, -9830656,
            -9634048, -9437440, -9175296, -8913152, -8716544, -8519936, -8323328, -8126720, -7864576, -7602432, -7405824, -7209216, -7012608, -6816000, -6619392, -6422784,
            -6226176, -6029568, -5832960, -5570816, -5374208, -5177600, -4980992, -4784384, -4587776, -4325632, -4129024, -3932416, -3801344, -3604736, -3408128, -3277056,
            -3080448, -2883840, -2687232, -2490624, -2359552, -2162944, -2031872, -1900800, -1769728, -1638656, -1507840, -1377024, -1245952, -1114880, -984064, -853248,
            -722432, -591872, -461056, -395776, -330496, -199680, -68864, -3584, -4096, -4607, -5375, -5887, -6399, -6911, -7679,
            -8447, -9215, -9983, -10751, -11776, -12544, -13312, -14080, -14848, -15872, -16896, -17920, -18688, -19712,
            -20736, -22016, -23040, -24064, -25088, -26112, -27136, -28160, -29184, -30208, -31488, -32768, -33792, -34816,
            -35840, -36864, -38144, -39168, -40192, -41216, -42240, -43264, -44544, -45568, -46592, -47616, -48639, -49663,
            -50687, -51711, -52479, -53246, -54269, -55293, -56060, -122364, -188667, -320251, -386555, -452858, -519161, -650744,
            -782583, -848631, -914678, -1046261, -1177844, -1309427, -1440754, -1506545, -1638127, -1769454, -1769454, -1769454, -1769455, -1703919,
            -1703919, -1703919, -1703919, -1703919, -1703919, -1703919, -1703919, -1703919, -1703918, -1703918, -1769454, -1769454, -1769454, -1703918,
            -1703919, -1769455, -1769455, -1769454, -1834476,
    };

    /**
     * Maps a Celsius value to a table color. The value plus compensation is scaled to tenths and
     * clamped to [10*startTem, 10*endTem - 1]. Then the start is subtracted. With startTem 5 and
     * endTem 41, 36.5 gives 365, then index 315. The index ranges 0..359.
     */
    private int selectTemColor(float compensate, float temData,float startTem, float endTem)
    {
        temData += compensate;
        // The int cast truncates toward zero, so 36.57 gives 365.
        int y = (int)(10 * temData);
        startTem = (int)(10 * startTem);
        endTem = (int)(10 * endTem);
        if (y <= startTem)
        {
            y = (int)startTem;
        }
        else if (y > (endTem -1))
        {
            y = (int)(endTem -1);
        }
        // Makes the index relative to the range start, so startTem maps to entry 0.
        y -= startTem;

        int pixelColor = pixelColorArray[y];
        int r = Color.red(pixelColor);
        int g = Color.green(pixelColor);
        int b = Color.blue(pixelColor);
        // Each channel is zero-padded to two hex digits, so the "#rrggbb" string is always seven
        // characters. Color.parseColor then gives a fully opaque color from the table entry's RGB,
        // and the entry's alpha is dropped.
        String r1 = Integer.toHexString(r);
        if(r1.length() == 1)
        {
            r1 = "0"+r1;
        }
        String g1 = Integer.toHexString(g);
        if(g1.length() == 1)
        {
            g1 = "0"+g1;
        }
        String b1 = Integer.toHexString(b);
        if(b1.length() == 1)
        {
            b1 = "0"+b1;
        }
        String colorStr = "#"+r1+g1+b1;
        return Color.parseColor(colorStr);
    }

    //释放资源
    public void release()
    {
        // connection is final and assigned at construction, so unbindService is always called. The
        // death recipient is unlinked first, so a later death starts no timer. The timer is stopped
        // afterwards.
        if (devServ != null) {
            devServ.asBinder().unlinkToDeath(mDeathRecipient, 0);
        }
        if (connection != null) {
            mContext.unbindService(connection);
        }
        stopContinueTimer();
    }
}
