/*
 * Runs the scan loop on the owner's thread. It starts camera preview and autofocus, then asks the
 * camera to send one preview frame to the decode thread as code 105. It reacts to the decode
 * results, code 103 for success and 104 for failure, and to the control codes 100 to 102. The two
 * constructors differ only in whether results go to a CaptureActivity or a ScanModule.
 * PreferencesManager.getScanModuleMode() picks between them for each message, so it must agree
 * with the constructor used, because the other owner field stays null. The state field decides
 * whether restartPreview requests frames, and the two timestamps time each frame request.
 */
package com.landicorp.android.scan.decode;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.landicorp.android.scan.camera.CameraManager;
import com.landicorp.android.scan.scanDecoder.CaptureActivity;
import com.landicorp.android.scan.scanDecoder.PreferencesManager;
import com.landicorp.android.scan.scanDecoder.ScanModule;
import com.landicorp.android.scan.util.LogUtils;
import com.landicorp.android.scan.util.Util;

public final class CaptureActivityHandler extends Handler
{
    private static final String TAG = "ScanDecoder_CaptureActivityHandler";
    private DecodeThread decodeThread = null;
    private CaptureActivity activity = null;
    private ScanModule mScanModule = null;
    /**
     * Set to INITED by construction and by stopPreviewAndFocus, to PREVIEW by restartPreview and
     * after a failed decode, to SUCCESS after a good decode, and to DONE by quitSynchronously.
     */
    private State state;               // 当前扫描状态
    /**
     * Set in request_PreviewFrame and subtracted from scanAndDecodeTimeEnd on each result; for
     * example, a begin of 5000 and an end of 5180 give a scanAndDecodeTime of 180 ms.
     */
    private long scanAndDecodeTimeBegin = 0;
    private long scanAndDecodeTimeEnd = 0;


    /**
     * 通过CaptureActivity调用时使用
     * @param activity
     */
    public CaptureActivityHandler(CaptureActivity activity)
    {
        this.activity = activity;
        decodeThread =  new DecodeThread(activity);
        decodeThread.start();

        // 设置状态为初始化完成
        state = State.INITED;
        // With state INITED, restartPreview both requests the first frame and starts autofocus
        // before switching to PREVIEW.
        restartPreview();
    }

    /**
     * 通过ScanModule调用使用
     * @param scan_module
     */
    public CaptureActivityHandler(ScanModule scan_module)
    {
        this.mScanModule = scan_module;
        this.decodeThread =  new DecodeThread(mScanModule);
        this.decodeThread.start();

        // 设置状态为初始化完成
        state = State.INITED;
        restartPreview();
    }


    @Override
    public void handleMessage(Message message)
    {
        switch (message.what)
        {
            // 解码成功,处理解码结果
            case 103:
                LogUtils.i(TAG, Util.getMethodLine() + "Decode successful");
                scanAndDecodeTimeEnd = System.currentTimeMillis();
                int scanAndDecodeTime = (int) (scanAndDecodeTimeEnd - scanAndDecodeTimeBegin);
                state = State.SUCCESS;

                // The Result in obj and the four counters in the Bundle come from the decode
                // thread; the counters are running totals since that decode handler was created,
                // not values for this frame.
                Result rawResult = (Result) message.obj;
                Bundle data = message.getData();
                int success_counts = data.getInt(Result.KEY_SUCCESS_COUNTS);
                int fail_counts = data.getInt(Result.KEY_FAIL_COUNTS);
                int preview_counts = data.getInt(Result.KEY_PREVIEW_COUNTS);
                int jni_cost_time = data.getInt(Result.KEY_JNI_COST_TIME);
                LogUtils.i(TAG, Util.getMethodLine() + "decode result: barcodeText=" + rawResult.getmBarcodeText()+ ",codeType"+ rawResult.getCodeType()+ ",jni_cost_time" + jni_cost_time +
                        ",preview_counts" + preview_counts+ ",success_counts" + success_counts + ",fail_counts" + fail_counts);

                // if continuous scan is off, the preview will stop after successful decode.
                if (PreferencesManager.getContinuousScan() == false)
                {
                    // This also resets state to INITED, so a later restart message (101) will
                    // request a fresh frame.
                    stopPreviewAndFocus();
                }

                // This branch requests no further frame itself; a 101 message restarts the request
                // loop.
                if(PreferencesManager.getScanModuleMode())
                {
                    mScanModule.decodeSuccessful_Callback(rawResult, preview_counts, success_counts, fail_counts, jni_cost_time, scanAndDecodeTime);
                }
                else
                {
                    activity.decodeSuccessful_Callback(rawResult, preview_counts, success_counts, fail_counts, jni_cost_time, scanAndDecodeTime);
                }
                break;

            // 解码失败,重新请求一帧
            case 104:
                LogUtils.i(TAG, Util.getMethodLine() + "Decode failed");
                scanAndDecodeTimeEnd = System.currentTimeMillis();
                scanAndDecodeTime = (int) (scanAndDecodeTimeEnd - scanAndDecodeTimeBegin);
                state = State.PREVIEW;
                // A failed frame at once requests the next one, which keeps the decode loop going
                // until a success, a stop or a quit; the timer restarts before the result below is
                // displayed.
                request_PreviewFrame();

                // Null when the decode thread did not keep the frame as a bitmap.
                Bitmap mBitmapOfdecode = (Bitmap) message.obj;
                data = message.getData();
                success_counts = data.getInt(Result.KEY_SUCCESS_COUNTS);
                fail_counts = data.getInt(Result.KEY_FAIL_COUNTS);
                preview_counts = data.getInt(Result.KEY_PREVIEW_COUNTS);
                jni_cost_time = data.getInt(Result.KEY_JNI_COST_TIME);

                // if only preview is set, do not display results.
                if (PreferencesManager.getOnlyPreview() == false)
                {
                    if(PreferencesManager.getScanModuleMode())
                    {
                        mScanModule.displayDecodeResult(false, mBitmapOfdecode, preview_counts, success_counts, fail_counts, jni_cost_time, scanAndDecodeTime);
                    }
                    else
                    {
                        activity.displayDecodeResult(false, 0, mBitmapOfdecode, preview_counts, success_counts, fail_counts, jni_cost_time, scanAndDecodeTime);
                    }
                }
                else
                {
                    // In only-preview mode the decode thread sends 104 for every frame without
                    // decoding, so only the frame count is shown.
                    if(PreferencesManager.getScanModuleMode())
                    {
                        mScanModule.displayPreveiwCounts(preview_counts);
                    }
                    else
                    {
                        activity.displayPreveiwCounts(preview_counts);
                    }
                }
                break;

            // 继续请求自动对焦
            case 100:
                LogUtils.i(TAG, Util.getMethodLine() + "message.what=" + "MSG_ID_AUTO_FOCUS");
                CameraManager.get().requestAutoFocus(this, 100);
                break;

            // 重新开始preview
            case 101:
                LogUtils.i(TAG, Util.getMethodLine() + "message.what=" + "MSG_ID_RESTART_PREVIEW");
                restartPreview();
                break;

            // 停止preview
            case 102:
                LogUtils.i(TAG, Util.getMethodLine() + "message.what=" + "MSG_ID_STOP_PREVIEW");
                stopPreviewAndFocus();
                break;
        }
    }

    public void quitSynchronously()
    {
        // Marks the loop as finished before stopping preview; the 106 message makes the decode
        // thread quit its looper.
        state = State.DONE;
        stopPreviewAndFocus();
        Message quit = Message.obtain(decodeThread.getHandler(), 106);
        quit.sendToTarget();
        // Pending results, frame requests and autofocus messages queued on this handler are
        // dropped so none of them runs after quitting; codes 101 and 102 are not removed.
        removeMessages(103);
        removeMessages(104);
        removeMessages(105);
        removeMessages(100);
    }

    /**
     * Stop the preview and cancel autofocus.
     */
    private void stopPreviewAndFocus()
    {
        CameraManager.get().cancelAutoFocus();
        CameraManager.get().stopPreview();
        state = State.INITED;
    }

    /**
     * Start preview and autofocus.
     */
    private void restartPreview()
    {
        CameraManager.get().startPreview();
        LogUtils.i(TAG, Util.getMethodLine() + "state =" + state);
        // A DONE state still restarts camera preview but requests neither a frame nor autofocus;
        // state becomes PREVIEW either way.
        if (state == State.INITED || state == State.PREVIEW || state == State.SUCCESS)
        {
            request_PreviewFrame();
            CameraManager.get().requestAutoFocus(this, 100);
        }
        state = State.PREVIEW;
    }

    /**
     * Request that one frame be returned to the decode thread for decoding.
     */
    private void request_PreviewFrame()
    {
        // The timestamp is taken just before the request, so scanAndDecodeTime includes the wait
        // for the camera frame as well as the decode.
        scanAndDecodeTimeBegin = System.currentTimeMillis();
        LogUtils.i(TAG, Util.getMethodLine() + "begin requestPreviewFrame");
        // The camera hands the frame to the decode thread's handler as code 105, where
        // DecodeHandler decodes it.
        CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), 105);
    }

    private enum State
    {
        INITED, PREVIEW, SUCCESS, DONE
    }

}
