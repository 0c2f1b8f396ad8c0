/*
 * Collects one ID card number per order in data, either by reading a card through a reader or by
 * typing it, and returns the accepted cards to the caller. The constructor starts a thread that
 * powers and opens the reader, then shows the dialog at once. The confirm button's label text
 * decides what a tap does: the read label runs GetIDInfoTask and passes its card to JugeID, while
 * a typed number goes to JugeID3 for a middle card or JugeID2 for the last one. Each JugeID
 * variant checks the number through AppContext on a worker thread and updates the views from a
 * Handler on the UI thread. State shared across these steps is number, isID, type, cur_data and
 * the card fields info, image and bitmap.
 */
package com.pridavan.android_verify_app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.common.pos.api.util.posutil.PosUtil;
import com.pridavan.android_verify_app.AppContext;
import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.bean.OrderBean;
import com.pridavan.android_verify_app.bean.TicketIDInfo;
import com.zenridex.tps550.api.ZenridexException;
import com.zenridex.tps550.api.fingerprint.FingerPrint;
import com.zenridex.tps550.api.idcard.CountryMap;
import com.zenridex.tps550.api.idcard.IdCard;
import com.zenridex.tps550.api.idcard.IdentityMsg;
import com.zenridex.tps550.api.util.ShellUtils;
import com.zenridex.tps550.api.util.StringUtil;
import com.zenridex.tps550.api.util.SystemUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class IDDialog {

    CountryMap countryMap = CountryMap.getInstance();

    private onHttpCallBack callBack;

    /**
     * Static, so each new IDDialog replaces the activity, dialog and view references below for
     * every instance, not just its own.
     */
    private static Activity activity;
    Bitmap bitmap;
    byte[] image;
    Button getData;

    private int power = 1;
    /**
     * Written only on the USB open path and only logged; nothing below branches on it.
     */
    private int isOpen = -1;  //读卡器打开结果
    private String deviceSN = null;
    private String deviceVersion = null;
    private static Dialog mWaitingDialog;
    private static TextView tv_jupe;  //跳过
    private static String content;
    private static ImageView dialog_id_delete; //关闭按钮
    private static TextView dialog_id_num; //第几张身份证
    private static EditText dialog_id_number; //身份证号码
    private static TextView dialog_id_sure; //身份证下一张，确认
    /**
     * True while the input is empty or after a read card has been accepted; false while typed text
     * is still unchecked. The sure button uses it to choose between checking the number and simply
     * advancing.
     */
    private boolean isID = true ;

    private ArrayList<OrderBean> data;
    /**
     * 1-based position of the order whose card is being collected; data.get(number - 1) is its
     * order. With 3 orders and number 2, the label reads (2/3) and the ticket id comes from
     * data.get(1).
     */
    int number = 1;

    /**
     * Cards the server check has accepted, in order; every path scans it for a duplicate number
     * before adding.
     */
    private ArrayList<TicketIDInfo> cur_data = new ArrayList<>();

    /**
     * Reader setup runs on its own thread while the dialog shows immediately, so a read tapped
     * before setup finishes sees type -1 and ends in the failure toast.
     */
    public IDDialog(Activity activity, onHttpCallBack callBack, ArrayList<OrderBean> data) {
        this.activity = activity;
        this.data = data;
        this.callBack = callBack;
        firstInitIDCard();
        showNoticeDialog();
    }

    public  void showNoticeDialog() {
        mWaitingDialog = new Dialog(activity, R.style.progress_dialog);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_id, null);
        dialog_id_delete = (ImageView) view.findViewById(R.id.dialog_id_delete);
        dialog_id_num = (TextView) view.findViewById(R.id.dialog_id_num);
        dialog_id_number = (EditText) view.findViewById(R.id.dialog_id_number);
        dialog_id_sure = (TextView) view.findViewById(R.id.dialog_id_sure);
        dialog_id_num.setText("请刷身份证（" + number + "/" + data.size() + "）");
        tv_jupe = (TextView) view.findViewById(R.id.tv_jupe);
        // Closing here dismisses without calling callBack, so cards collected so far are not
        // delivered.
        dialog_id_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mWaitingDialog.dismiss();
            }
        });
        // Skip hands over whatever cur_data holds at this moment, which may be empty, then closes.
        tv_jupe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callBack.onClick(cur_data);
                mWaitingDialog.dismiss();
            }
        });

        //添加编辑框的监听事件
        dialog_id_number.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The label is recomputed after every edit: empty input gives the read label,
                // otherwise confirm if this is the last order (number == data.size()) and next if
                // not. With 3 orders and number 3, typed text shows confirm.
                if (dialog_id_number.getText().toString().trim().equals("")) {
                    dialog_id_sure.setText("读取");
                    isID = true;
                }else {
                    if (number == data.size()){
                        dialog_id_sure.setText("确认");
                    }else {
                        dialog_id_sure.setText("下一张");
                    }

                    isID = false;
                }
            }
        });

        // Dispatches on the label text itself, so the strings here must match those set in
        // afterTextChanged and the JugeID handlers exactly.
        dialog_id_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //下一张身份 点击处理逻辑
                if (dialog_id_sure.getText().toString().equals("下一张")) {
                    final String result = dialog_id_number.getText().toString().trim();
                     // Typed number not yet checked: only its length (15 or 18 characters) is
                     // tested before a duplicate scan and the server check.
                     if (!isID) {
                        if (result.length() == 18 || result.length() == 15) {
                            for (int i = 0; i < cur_data.size(); i++){
                                if (cur_data.get(i).getIDCard().equals(result)){
                                    Toast.makeText(activity,"身份号码已存在", Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }
                            // Manual entries carry only the ticket id and number; birthday, name,
                            // address, province and photo are empty strings.
                            final TicketIDInfo bean = new TicketIDInfo();
                            bean.setTicketID(data.get(number - 1).getId());
                            bean.setBrithDay("");
                            bean.setIDCard(result);
                            bean.setProvince("");
                            bean.setImage("");
                            bean.setAddress("");
                            bean.setName("");
                            // On success JugeID3 stores the card and moves to the next order.
                            JugeID3(bean.getIDCard(), bean.getTicketID(), bean);
                        } else {
                            Toast.makeText(activity, "请输入正确的身份证号码", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // isID true under the next label means the current card was already
                        // accepted by the read path, so this just advances without another server
                        // check.
                        isID = true;
                        number++;
                        dialog_id_num.setText("请刷身份证（" + number + "/" + data.size() + "）");
                        dialog_id_sure.setText("读取");
                        // Clearing the input also fires afterTextChanged, which sets isID true and
                        // the read label again, matching the lines above.
                        dialog_id_number.setText("");
                    }
                } else if (dialog_id_sure.getText().toString().equals("确认")){  //最后一张 点击处理逻辑
                    final String result = dialog_id_number.getText().toString().trim();
                    if (!isID) {
                        if (result.length() == 18 || result.length() == 15) {
                            for (int i = 0; i < cur_data.size(); i++){
                                if (cur_data.get(i).getIDCard().equals(result)){
                                    Toast.makeText(activity,"身份号码已存在", Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }
                            final TicketIDInfo bean = new TicketIDInfo();
                            bean.setTicketID(data.get(number - 1).getId());
                            bean.setBrithDay("");
                            bean.setIDCard(result);
                            bean.setProvince("");
                            bean.setImage("");
                            bean.setAddress("");
                            bean.setName("");
                            // On success JugeID2 stores this last card, delivers the full list and
                            // closes.
                            JugeID2(bean.getIDCard(), bean.getTicketID(), bean);
                        } else {
                            Toast.makeText(activity, "请输入正确的身份证号码", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Last card was already accepted by the read path, so the list is
                        // delivered as is.
                        callBack.onClick(cur_data);
                        mWaitingDialog.dismiss();

                    }

                }
                else {
                    // Read path: the task's card goes to JugeID for the server check and is only
                    // added to cur_data if that check passes.
                    onHttpCallBack2 o = new onHttpCallBack2() {
                        @Override
                        public void onClick(TicketIDInfo content) {
                            JugeID(content.getIDCard(), content.getTicketID(), content);
                        }
                    };
                    new GetIDInfoTask(o).execute();
                }
            }
        });

        mWaitingDialog.setContentView(view);
        Window window = mWaitingDialog.getWindow();
        WindowManager.LayoutParams p = window.getAttributes();
        Display d = activity.getWindowManager().getDefaultDisplay();
        p.gravity = Gravity.CENTER;
        // Dialog takes 80% of screen width, e.g. 1080 px wide gives 864 px.
        p.width = (int) (d.getWidth() * 0.8);
        window.setAttributes(p);
        window.setBackgroundDrawableResource(R.color.transparent);
        // Outside touches are ignored but the back key still cancels, which also closes without
        // calling callBack.
        mWaitingDialog.setCanceledOnTouchOutside(false);
        mWaitingDialog.setCancelable(true);
        if (!mWaitingDialog.isShowing()) {
            mWaitingDialog.show();
        }
    }

    // 初始化类型(串口：0，USB:1，未初始化：-1)
    private int type = -1;

    /**
     * Powers the card module with a call chosen by substring match on Build.MODEL, waits, then
     * opens over USB when a listed reader is attached and over serial port /dev/ttyS0 at 115200
     * baud otherwise.
     */
    private void firstInitIDCard() {
        Thread thread = new Thread() {
            public void run() {
                if (Build.MODEL.contains("TPS350")) {
                    PosUtil.setFingerPrintPower(1);
                } else if (Build.MODEL.contains("TPS616")) {
                    ShellUtils.execCommand("echo 3 >/sys/class/telpoio/power_status", true);
                } else if (Build.MODEL.contains("TPS520A")) {
                    FingerPrint.fingerPrintPower(1);
                } else {
                    PosUtil.setIdCardPower(1);
                }
                try {
                    // Gives the module 2 s after power-on before any open is attempted.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (isUsb()) {
                    // type becomes 1 whatever open returns; the result is only logged.
                    isOpen = IdCard.open(1, activity);
                    type = 1;
                    Log.i("isOpen", isOpen + "------连接成功-----");
                } else {
                    try {
                        IdCard.open(115200, "/dev/ttyS0");
                        type = 0;
                    } catch (ZenridexException e) {
                        Log.e("isOpen", "------连接失败-----");
                        e.printStackTrace();
                    }
                }
                super.run();
            }
        };
        thread.start();
    }

    // 已知USB读卡器的VID/PID：1024/50010，1155/22352，10473/650
    UsbManager mUsbManager;

    /**
     * Scans attached USB devices and returns true on the first vendor/product pair matching one of
     * the three listed above; with no devices attached it returns false and setup falls back to
     * serial.
     */
    private boolean isUsb() {
        boolean isusb = false;
        mUsbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceHashMap = mUsbManager.getDeviceList();
        Iterator<UsbDevice> iterator = deviceHashMap.values().iterator();
        while (iterator.hasNext()) {
            UsbDevice usbDevice = iterator.next();
            int pid = usbDevice.getProductId();
            int vid = usbDevice.getVendorId();
            Log.i("usbDevice------------>", vid + "");
            Log.i("usbDevice------------>", pid + "");
            if ((pid == 50010 && vid == 1024) || (pid == 22352 && vid == 1155) || (pid == 650 && vid == 10473)) {
                isusb = true;
                break;
            }
        }
        return isusb;
    }

    byte[] fringerprint;
    String fringerprintData;
    IdentityMsg info;
    private byte[] fringerprint_one;
    private byte[] fringerprint_two;

    /**
     * Reads one card off the UI thread; doInBackground returns the ZenridexException (or null), while
     * the card data travels through the outer fields info, image and bitmap.
     */
    private class GetIDInfoTask extends AsyncTask<Void, Integer, ZenridexException> {
        ProgressDialog dialog;
        onHttpCallBack2 back;
        int find2;

        public GetIDInfoTask(onHttpCallBack2 back) {
            this.back = back;
        }

        /**
         * Clears the previous card's info and bitmap so a failed read cannot reuse them;
         * onPostExecute treats a null info as failure.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(activity);
            dialog.setTitle("操作中");
            dialog.setMessage("连接读卡器...");
            dialog.setCancelable(false);
            dialog.show();

            info = null;
            bitmap = null;
            fringerprintData = "";
            fringerprint = null;
            deviceSN = null;
        }

        @Override
        protected ZenridexException doInBackground(Void... params) {
            ZenridexException exception = null;

            Log.i("type----------------->", type +"------type-----");
            try {
                IdCard idCard = null;
                // USB needs only the context constructor; serial must run serial_idcard_find
                // before reading; any other type returns null with info still null, which shows
                // the failure toast.
                if (type == 1) {
                    idCard = new IdCard(activity);
                } else if (type == 0) {
                    idCard = new IdCard();
                    Long time = System.currentTimeMillis();
                    Log.e("time0-------->", time + "");
                    idCard.serial_idcard_find("/dev/ttyS0", 115200);
                } else {
                    return null;
                }

                info = idCard.checkIdCardOverseas(4000);
                // A null info skips the photo steps and reaches onPostExecute as a failure.
                if(info != null){
                    image = idCard.getIdCardImageOverseas(info);
                    if(SystemUtil.getDeviceType() != StringUtil.DeviceModelEnum.TPS900.ordinal() && SystemUtil.getDeviceType() != StringUtil.DeviceModelEnum.TPS900MB.ordinal() && "I".equals(info.getCard_type())){
                        if(image.length != 1024){
                            return new ZenridexException();
                        }
                    }else{
                        Log.d("idcard demo", "image.length:"+image.length);
                        if(image.length != 2048 && image.length != 1024){
                            return new ZenridexException();
                        }
                    }
                    bitmap = idCard.decodeIdCardImageOverseas(image);
                }
            }catch (ZenridexException e){
                e.printStackTrace();
                exception = e;
            }

            return exception;
        }

        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (values[0] == 1) {
                dialog.setMessage("串口/USB读取身份证");
            }
        }

        protected void onPostExecute(ZenridexException result) {
            super.onPostExecute(result);
            try {
                dialog.dismiss();
                // Either an exception or a missing card ends here with a toast and no callback.
                if (result != null || info == null) {
                    Toast.makeText(activity, "身份证模块读取失败，请重试", Toast.LENGTH_LONG).show();
                    return;
                }
                //判断身份证模块

                if(SystemUtil.getDeviceType() != StringUtil.DeviceModelEnum.TPS900.ordinal() && SystemUtil.getDeviceType() != StringUtil.DeviceModelEnum.TPS900MB.ordinal() && "I".equals(info.getCard_type())){
                }

                // The photo goes to a file first because the bean's image is read back from that
                // path and Base64-encoded below. A null bitmap throws inside saveFile and lands in
                // the catch below.
                saveFile(bitmap, "xxl.png", "/mnt/sdcard/");
                //判断已录入的数据中是否已有相同的身份证号码
                for (int i = 0; i < cur_data.size(); i++){
                    // The card number is compared with the accepted cards so the same card cannot
                    // fill two orders.
                    if (cur_data.get(i).getIDCard().equals(info.getNo())){
                        Toast.makeText(activity,"身份号码已存在", Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                final TicketIDInfo bean = new TicketIDInfo();
                bean.setTicketID(data.get(number - 1).getId());
                bean.setBrithDay(info.getBorn());
                bean.setIDCard(info.getNo());
                bean.setProvince("");
                bean.setImage(getImageStr("/mnt/sdcard/xxl.png"));
                bean.setAddress(info.getAddress());
                bean.setName(info.getName());
                // Hands the card to the server-check step; it is not in cur_data yet.
                back.onClick(bean);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(activity, "身份证抛出异常", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Creates the folder and file when missing, then writes the bitmap as JPEG at quality 100. An
     * IOException is only logged and the File is still returned.
     */
    public File saveFile(Bitmap bm, String fileName, String path) {
        String subForder = path;
        File myCaptureFile = null;
        try {
            File foder = new File(subForder);
            if (!foder.exists()) {
                foder.mkdirs();
            }
            myCaptureFile = new File(subForder, fileName);
            if (!myCaptureFile.exists()) {
                myCaptureFile.createNewFile();
            }
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path + "/" + fileName));
            bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return myCaptureFile;
    }

    /**
     * Reads the whole file into a buffer sized by available() and returns it as Base64 with
     * Android's DEFAULT flags, which insert line breaks.
     */
    public static String getImageStr(String imgFile) {
        byte[] data = null;
        try {
            InputStream in = new FileInputStream(imgFile);
            data = new byte[in.available()];
            in.read(data);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    /**
     * 判断身份号码是否存在
     */
    private void JugeID(final String id_number, final String p_id, final TicketIDInfo ticketIDInfo) {
        // Called from onPostExecute on the UI thread after a successful read.
        dialog_id_sure.setEnabled(false); // one check at a time: a second tap would add the card twice
        // Created on the UI thread, so handleMessage runs there and can touch the views.
        final Handler handler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                // Re-enabled for every outcome, including what -1 from an exception, which matches
                // no case below.
                dialog_id_sure.setEnabled(true);
                switch (msg.what) {
                    case 1:
                        Base64.encodeToString(IDDialog.this.image, Base64.DEFAULT);
                        // Setting the text fires afterTextChanged, which sets isID false and picks
                        // the label; the next line sets isID back to true so the next tap advances
                        // without a second check.
                        dialog_id_number.setText(id_number);
                        isID = true;
                        if (number == data.size()){
                            dialog_id_sure.setText("确认");
                        }else {
                            dialog_id_sure.setText("下一张");
                        }
                        // Added only after the server accepted the number.
                        cur_data.add(ticketIDInfo);
                        break;
                    case 0:
                        Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;
                }
                super.handleMessage(msg);
            }
        };

        new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    AppContext appContext = (AppContext) activity.getApplication();
                    // Blocking request on this worker thread, with the number and the order's
                    // ticket id.
                    String result = appContext.JugeID(id_number, p_id);
                    JSONObject json = new JSONObject(result);
                    // Only an errcode of "00000" yields what 1; any other code carries errmsg for
                    // the toast, and a missing key throws and yields what -1.
                    if (json.getString("errcode").equals("00000")) {
                        msg.what = 1;
                        msg.obj = json.getString("data");
                    } else {
                        msg.what = 0;
                        msg.obj = json.getString("errmsg");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.what = -1;
                    msg.obj = e;
                }
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * 判断身份号码是否存在
     */
    private void JugeID2(final String id_number, final String p_id, final TicketIDInfo ticketIDInfo) {
        // Same check as JugeID, used for a typed number on the last order.
        dialog_id_sure.setEnabled(false); // one check at a time: a second tap would add the card twice
        final Handler handler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                dialog_id_sure.setEnabled(true);
                switch (msg.what) {
                    case 1:
                        // On acceptance the card is added, the whole list is delivered and the
                        // dialog closes in one step.
                        cur_data.add(ticketIDInfo);
                        callBack.onClick(cur_data);
                        mWaitingDialog.dismiss();
                        break;
                    case 0:
                        // A refused number leaves the dialog open with the input unchanged so it
                        // can be corrected.
                        Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;
                }
                super.handleMessage(msg);
            }
        };

        new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    AppContext appContext = (AppContext) activity.getApplication();
                    String result = appContext.JugeID(id_number, p_id);
                    JSONObject json = new JSONObject(result);
                    if (json.getString("errcode").equals("00000")) {
                        msg.what = 1;
                        msg.obj = json.getString("data");
                    } else {
                        msg.what = 0;
                        msg.obj = json.getString("errmsg");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.what = -1;
                    msg.obj = e;
                }
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * 判断身份号码是否存在
     */
    private void JugeID3(final String id_number, final String p_id, final TicketIDInfo ticketIDInfo) {
        // Same check as JugeID, used for a typed number on an order that is not the last.
        dialog_id_sure.setEnabled(false); // one check at a time: a second tap would add the card twice
        final Handler handler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                dialog_id_sure.setEnabled(true);
                switch (msg.what) {
                    case 1:
                        cur_data.add(ticketIDInfo);
                        isID = true;
                        // Advances to the next order, e.g. number 1 of 3 becomes 2 and the label
                        // reads (2/3); clearing the input then resets the button to read.
                        number++;
                        dialog_id_num.setText("请刷身份证（" + number + "/" + data.size() + "）");
                        dialog_id_sure.setText("读取");
                        dialog_id_number.setText("");
                        break;
                    case 0:
                        Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;
                }
                super.handleMessage(msg);
            }
        };

        new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    AppContext appContext = (AppContext) activity.getApplication();
                    String result = appContext.JugeID(id_number, p_id);
                    JSONObject json = new JSONObject(result);
                    if (json.getString("errcode").equals("00000")) {
                        msg.what = 1;
                        msg.obj = json.getString("data");
                    } else {
                        msg.what = 0;
                        msg.obj = json.getString("errmsg");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.what = -1;
                    msg.obj = e;
                }
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Loops with no exit condition: each pass looks for a card over the connection named by type,
     * reads it into the shared info field when find returns 0, then sleeps 1 s.
     */
    class Readloop extends Thread {
        public void run() {
            while (true) {
                int find;
                Long time;
                IdCard idCard = null;
                if(type == 1){
                    idCard = new IdCard(activity);
                    // Only a find result of 0 leads to a read; other values just wait for the next
                    // pass.
                    find = IdCard.usb_idcard_find();
                }else{
                    idCard = new IdCard();
                    time= System.currentTimeMillis();
                    Log.e("time0-------->", time+"");
                    find = idCard.serial_idcard_find("/dev/ttyS0", 115200);
                }
                if (find == 0) {
                    try {
                        info = idCard.checkIdCardOverseas(3000);
                    } catch (ZenridexException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Receives the accepted cards when the dialog finishes through skip or confirm.
     */
    public interface onHttpCallBack {
        public void onClick(ArrayList<TicketIDInfo> cards);
    }

    /**
     * Carries one card from the reader task to the server-check step.
     */
    public interface onHttpCallBack2 {
        public void onClick(TicketIDInfo info);
    }
}
