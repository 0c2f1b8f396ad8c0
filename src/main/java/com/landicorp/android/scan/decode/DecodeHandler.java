/*
 * Runs on the decode thread and handles two codes: 105 carries one YUV preview frame (width in
 * arg1, height in arg2), and 106 quits the thread's looper. For each frame it does one of three
 * things: it skips decoding in only-preview mode, it buffers the frame as a bitmap for saving to
 * files, or it runs the native decoder. It then posts code 103 with the Result, or 104 with an
 * optional bitmap, to the handler of the ScanModule or the CaptureActivity, as
 * PreferencesManager.getScanModuleMode() chooses. The running counters and the last native decode
 * time go with every reply in a Bundle.
 */
package com.landicorp.android.scan.decode;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.landicorp.android.scan.camera.CameraManager;
import com.landicorp.android.scan.scanDecoder.CaptureActivity;
import com.landicorp.android.scan.scanDecoder.PreferencesManager;
import com.landicorp.android.scan.scanDecoder.ScanDecoderParameter;
import com.landicorp.android.scan.scanDecoder.ScanModule;
import com.landicorp.android.scan.util.FileUtils;
import com.landicorp.android.scan.util.LogUtils;
import com.landicorp.android.scan.util.PlanarYUVLuminanceSource;
import com.landicorp.android.scan.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 解码线程中，通过此hander向主线程返回解码结果,调用jni接口进行解码,得到解码结果后发送消息
 */
public class DecodeHandler extends Handler
{
    private static final String TAG = "ScanDecoder_DecodeHandler";

    /**
     * Only one of activity and mScanModule is set, by the matching constructor; the scan-module
     * preference must agree with the constructor used, since the other field is null.
     */
    private CaptureActivity activity = null;
    private ScanModule mScanModule=null;

    /** 扫描相关计数 */
    private int success_counts;
    /**
     * The counters start at 0 and only grow for the handler's lifetime; preview_counts rises on
     * every frame, while success and fail rise only when a reply handler exists.
     */
    private int fail_counts;
    private int preview_counts;
    private int jni_cost_time;

    /**
     * Holds converted frames in save-continuous mode until more than seven build up; then all are
     * written and recycled.
     */
    private List<Bitmap> bitmapList = new ArrayList<Bitmap>();
    private nativeMethod mNativeMethod = null;

    /**
     * Converts raw YUV preview bytes to a Bitmap, either for saving or for attaching to a result.
     */
    private PlanarYUVLuminanceSource planar;

    DecodeHandler(CaptureActivity activity)
    {
        LogUtils.i(TAG, Util.getMethodLine() + "DecodeHandler create");
        this.activity = activity;
        this.planar = new PlanarYUVLuminanceSource();

        success_counts = 0;
        fail_counts = 0;
        preview_counts = 0;
        jni_cost_time = 0;

        mNativeMethod = nativeMethod.getInstance();
        if (PreferencesManager.getOnlyPreview() == true)
        {
            LogUtils.d(TAG, "only preview");
        }
        return;
    }

    DecodeHandler(ScanModule scan_module)
    {
        LogUtils.i(TAG, Util.getMethodLine() + "DecodeHandler create");

        this.mScanModule = scan_module;
        this.planar = new PlanarYUVLuminanceSource();

        success_counts = 0;
        fail_counts = 0;
        preview_counts = 0;
        jni_cost_time = 0;

        mNativeMethod = nativeMethod.getInstance();
        if (PreferencesManager.getOnlyPreview() == true)
        {
            LogUtils.d(TAG, "only preview");
        }
        return;
    }

    @Override
    public void handleMessage(Message message)
    {
        switch (message.what)
        {
            // 解码一帧图像
            case 105:
                decode((byte[]) message.obj, message.arg1, message.arg2); // obj=图像数据, arg1=宽, arg2=高
                break;

            // 退出解码线程
            case 106:
                LogUtils.i(TAG, Util.getMethodLine() + "handleMessage--MSG_ID_QUIT");
                if (PreferencesManager.getOnlyPreview() == true)
                {
                    LogUtils.d(TAG, "only preview");
                }

                LogUtils.i(TAG, Util.getMethodLine() + "begin Looper.myLooper().quit()");
                // Stops the looper of the thread running this handler, so no later 105 frames are
                // processed and that thread's loop returns.
                Looper.myLooper().quit();
                break;
        }
    }

    /**
     * 注意：调用JNI之前，一定要获取有效帧图像.
     *
     * @param yuvdata
     * @param previewWidth
     * @param previewHeight
     */
    private void decode(byte[] yuvdata, int previewWidth, int previewHeight)
    {
        Result result;
        // Incremented before any mode check, so frames are counted even when no reply handler
        // exists yet.
        this.preview_counts = this.preview_counts + 1;
        Handler handler = null;
        // Chosen for each frame, so the reply target follows the current preference; a null
        // handler drops the reply.
        if (PreferencesManager.getScanModuleMode())
        {
            handler = mScanModule.getHandler();
        }
        else
        {
            handler = activity.getHandler();
        }

        if (PreferencesManager.getOnlyPreview() == true)
        {
            // test preview speed
            LogUtils.d(TAG, "only preview");
            if (handler != null)
            {
                // The reply has no obj and zero success, fail and time values, so the receiver
                // sees only the frame count.
                Message message = Message.obtain(handler, 104);
                Bundle data = new Bundle();
                data.putInt(Result.KEY_SUCCESS_COUNTS, 0);
                data.putInt(Result.KEY_FAIL_COUNTS, 0);
                data.putInt(Result.KEY_PREVIEW_COUNTS, preview_counts);
                data.putInt(Result.KEY_JNI_COST_TIME, 0);
                message.setData(data);
                message.sendToTarget();
            }
        }
        else
        {
            LogUtils.d(TAG, "begin decode");
            // test: save bitmaps continuously instead of decoding
            if(PreferencesManager.getSaveBitmapContinuous())
            {
                Log.w(TAG+Util.getMethodLine(), "preview_counts =" + preview_counts);

                Bitmap bitmap = this.planar.toBitmap(yuvdata, previewWidth, previewHeight, 0, 0, previewWidth, previewHeight);
                bitmapList.add(bitmap);

                int listSize = bitmapList.size();
                // The eighth buffered frame triggers a flush: the loop runs listSize times, each
                // time saving and removing index 0, so the list ends empty; for example, 8 bitmaps
                // from 640x480 frames are each passed to saveBitmap with the size label 640x480.
                if (listSize > 7)
                {
                    for (int i = 0 ; i < listSize ; i++)
                    {
                        Log.w(TAG+Util.getMethodLine(), " i=" + i);
                        Bitmap tmp = bitmapList.get(0);

                        FileUtils.saveBitmap(tmp, String.valueOf(previewWidth) + "x" + String.valueOf(previewHeight));
                        bitmapList.remove(0);
                        // Recycled after saving because the list no longer holds this bitmap.
                        tmp.recycle();
                    }

                }

                if (handler != null)
                {
                    // Frames in this mode are never decoded and are reported as failures, so a
                    // receiver such as CaptureActivityHandler requests another frame.
                    this.fail_counts = this.fail_counts + 1;
                    Message message = Message.obtain(handler, 104);
                    Bundle data = new Bundle();
                    data.putInt(Result.KEY_SUCCESS_COUNTS, success_counts);
                    data.putInt(Result.KEY_FAIL_COUNTS, fail_counts);
                    data.putInt(Result.KEY_PREVIEW_COUNTS, preview_counts);
                    data.putInt(Result.KEY_JNI_COST_TIME, jni_cost_time);
                    message.setData(data);
                    message.sendToTarget();
                }
            }
            else
            { // do decode
                // 通过JNI调用解码接口
                long t3 = System.currentTimeMillis();

                result = mNativeMethod.Decode(ScanDecoderParameter.getLibID(), yuvdata, previewWidth, previewHeight, 1); //1表示条码识别

                long t4 = System.currentTimeMillis();
                // Wall-clock milliseconds of the native call only; the value is kept and sent with
                // later replies too, for example in save-continuous mode.
                this.jni_cost_time = (int) (t4 - t3);
                LogUtils.w(TAG+Util.getMethodLine() + "Time", "jniCostTime =" + jni_cost_time + " ms");

                if (result != null)
                { // decode successful
                    LogUtils.w(TAG+Util.getMethodLine() + "Time", "decode successful");

                    if (handler != null)
                    {
                        this.success_counts = this.success_counts + 1;
                        Bitmap bitmapOfdecode = null;
                        // A bitmap of the full frame is attached only when save-once is on;
                        // otherwise the Result carries null.
                        if (PreferencesManager.getSaveBitmapJustOnce())
                        {
                            bitmapOfdecode = this.planar.toBitmap(yuvdata, previewWidth, previewHeight, 0, 0, previewWidth, previewHeight);
                        }

                        result.setBitmap(bitmapOfdecode);

                        // The receiver reads the Result from obj and the counts from this Bundle
                        // under the Result keys.
                        Message message = Message.obtain(handler, 103, result);
                        Bundle decodeBundle = new Bundle();
                        decodeBundle.putInt(Result.KEY_SUCCESS_COUNTS, success_counts);
                        decodeBundle.putInt(Result.KEY_FAIL_COUNTS, fail_counts);
                        decodeBundle.putInt(Result.KEY_PREVIEW_COUNTS, preview_counts);
                        decodeBundle.putInt(Result.KEY_JNI_COST_TIME, jni_cost_time);
                        message.setData(decodeBundle);
                        message.sendToTarget();
                    }
                }
                else
                { //decode failed
                    LogUtils.w(TAG+Util.getMethodLine() + "Time", "decode failed!!!!!");

                    if (handler != null)
                    {
                        this.fail_counts = this.fail_counts + 1;
                        Bitmap bitmapOfdecode = null;
                        if (PreferencesManager.getSaveBitmapJustOnce())
                        {
                            bitmapOfdecode = planar.toBitmap(yuvdata, previewWidth, previewHeight, 0, 0, previewWidth, previewHeight);
                        }
                        // The bitmap, possibly null, is sent as the obj of the failure message.
                        Message message = Message.obtain(handler, 104, bitmapOfdecode);

                        Bundle DecodeFail = new Bundle();
                        DecodeFail.putInt(Result.KEY_SUCCESS_COUNTS, success_counts);
                        DecodeFail.putInt(Result.KEY_FAIL_COUNTS, fail_counts);
                        DecodeFail.putInt(Result.KEY_PREVIEW_COUNTS, preview_counts);
                        DecodeFail.putInt(Result.KEY_JNI_COST_TIME, jni_cost_time);
                        message.setData(DecodeFail);
                        message.sendToTarget();
                    }
                }
            }
        }
    }

    private Rect getInPreviewRect()
    {
        return CameraManager.get().getFramingRectInPreview();
    }
}
