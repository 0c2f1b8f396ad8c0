/*
 * Powers on a serial ID-card reader, opens it, and, while a background task runs, keeps reading
 * cards and passes each card's ID number and photo to a registered callback after playing a sound.
 * The constructor powers the reader up and opens it. readIDCardReader starts the polling task
 * once, and closeIDCardReader closes the reader, stops the task and powers down. The bopen flag,
 * set after a successful open or through setIdCardReader, decides whether a pass reads. myTask
 * being null or cancelled ends the loop. A callback must be set before a card is read, because
 * OnBnRead calls it without a null check.
 */
package com.example.idreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;

import com.daqsoft.ds_alpspda.R;
import com.example.idreader.util.PowerUtil;
import com.quanetia.android.IDReader.IDPhotoHelper;
import com.quanetia.android.IDReader.WLTService;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.module.idcard.IDCardReader;
import com.quanetia.android.biometric.module.idcard.IDCardReaderFactory;
import com.quanetia.android.biometric.module.idcard.exception.IDCardReaderException;
import com.quanetia.android.biometric.module.idcard.meta.IDCardInfo;

import java.util.HashMap;
import java.util.Map;

public class IdCardRearderAlps {
    private Context context;

    /**
     * Stays null when the factory returns null or creation throws; bopen then stays false, so the
     * loop never reads through it.
     */
    private IDCardReader idCardReader = null;
    private MediaPlayer player;
    /**
     * Non-null while polling: readIDCardReader uses it to refuse a second task, and the loop
     * checks it to know when to stop.
     */
    private MyTask myTask;
    private final String idSerialName = "/dev/ttyS2";
    private final int idBaudrate = 115200;
    private boolean bopen = false;
    private DeshengInterface callback;
    public IdCardRearderAlps(Context context) {
        this.context = context;
        initView();
    }

    public void setOnIDLisnter(DeshengInterface callback){
        this.callback = callback;
    }
    /**
     * A second call while a task exists does nothing; after closeIDCardReader clears myTask, a new
     * call starts a fresh task.
     */
    public void readIDCardReader() {
        if (myTask == null) {
            myTask = new MyTask();
            myTask.execute(0);
        }
    }

    /**
     * Closes the reader first, then stops the polling task, and only then cuts power.
     */
    public void closeIDCardReader() {
        OnBnClose();
        cancelTask();
        PowerUtil.power("0");
    }

    public interface DeshengInterface{
        /**
         * photo is null when the card has no photo data or decoding it fails.
         */
        void setIDCardBack(String idCardNo, Bitmap photo);
    }

    /**
     * Lets the caller override the open flag; false makes the polling loop wait without reading.
     */
    public void setIdCardReader(boolean err) {
        bopen = err;
    }

    private void initView() {
        player = MediaPlayer.create(context, R.raw.success); // 初始化音频播放器
        // Power goes on before OnBnOpen opens the serial reader.
        PowerUtil.power("1"); // 电源
        OnBnOpen(); // 开启读卡器引擎，初始化

    }

    public void OnBnOpen() {
        try {
            LogHelper.setLevel(2);
            Map idrparams = new HashMap();
            idrparams.put("param.key.serialname", idSerialName);
            idrparams.put("param.key.baudrate", idBaudrate);
            // The parameter map carries the serial device path and the 115200 baud rate to the
            // factory.
            idCardReader = IDCardReaderFactory.createIDCardReader(context, TransportType.SERIALPORT, idrparams);
            if (null != idCardReader) {
                idCardReader.open(0);
                // Waits 500 ms after open before bopen marks the reader as ready to read.
                Thread.sleep(500);
                Log.e("id_staus", "" + context.getString(R.string.idreader_state));
                bopen = true;
            }
        } catch (IDCardReaderException e) {
            // An open failure is only logged; bopen stays false, so the polling loop waits without
            // reading.
            LogHelper.d(context.getString(R.string.connect_fail) + ": "
                    + e.getErrorCode() + "\n" + context.getString(R.string.error_info) + ": " + e.getMessage() + "\n" + context.getString(R.string.error_code)
                    + e.getInternalErrorCode());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds and then selects a card, and turns any reader exception into a false return.
     */
    public boolean Authenticate() {
        try {
            idCardReader.findCard(0);
            idCardReader.selectCard(0);
            return true;
        } catch (final IDCardReaderException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void OnBnRead(IDCardInfo idCardInfo, int ret) {
        // Only a ret of 1 from readCardEx leads to the sound and the callback; any other value is
        // dropped silently.
        if (ret == 1) {
            Bitmap photo = null;
            if (idCardInfo.getPhotolength() > 0) {
                byte[] buf = new byte[WLTService.imgLength];
                // wlt2Bmp fills buf, sized WLTService.imgLength, and the photo is built only when
                // it returns 1.
                if (1 == WLTService.wlt2Bmp(idCardInfo.getPhoto(), buf)) {
                    photo = IDPhotoHelper.Bgr2Bitmap(buf);
                }
            }
            Log.e("id_info", idCardInfo.getName() + ":" + idCardInfo.getId());
            player.start(); // 播放音频
            callback.setIDCardBack(idCardInfo.getId(), photo); // 回调类型
        }
    }

    public void OnBnClose() {
        try {
            // Nothing to close if the factory returned null.
            if (idCardReader != null)
                idCardReader.close(0);
        } catch (IDCardReaderException e) {
        }
    }

    private class MyTask extends AsyncTask<Integer, Integer, Void> {

        /**
         * Written on the background thread and read in onProgressUpdate on the UI thread for the
         * same pass.
         */
        IDCardInfo idCardInfo = null;
        int ret = 0;

        @Override
        protected Void doInBackground(Integer... integers) {
            // While bopen is false this loop does not read but waits for it, 200 ms a pass, until
            // the task is cancelled.
            while (true) {
                Log.e("Task", "doInBackground: 1");
                if (myTask == null || myTask.isCancelled()) {
                    return null;
                } else {
                    if (bopen) {
                        try {
                            // The boolean result is ignored; the read below runs whether or not a
                            // card was found.
                            Authenticate();
                            ret = idCardReader.readCardEx(0, 1);
                            idCardInfo = idCardReader.getLastIDCardInfo();
                            // Published after every read that does not throw, so OnBnRead must
                            // filter on ret.
                            publishProgress(0);
                        } catch (IDCardReaderException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Log.e("Task", "onProgressUpdate: ");
            OnBnRead(idCardInfo, ret);
        }
    }

    private void cancelTask() {
        if (myTask != null) {
            // cancel(true) interrupts the worker: an interrupt during the sleep is caught, and the
            // next pass sees myTask null and returns.
            myTask.cancel(true);
            myTask = null;
        }
    }
}
