/*
 * Runs a ticket-check terminal screen: it takes a code from a camera QR scan (CaptureActivity), a
 * contactless card (rfCardSample), or an identity card (GetIDInfoTask), and sends it to the server
 * through WebServiceImpl.checkTicket. A successful reply is flattened into a comma-separated
 * string and handed to MyHandler. Depending on the server's inreturn flag, MyHandler either opens
 * CheckInfoActivity or asks for a head count with CheckNumberDialog2, and the count then goes to
 * update, which posts the entry and adds it to today's counter. Several fields are shared between
 * these steps: check_bingfa blocks repeated taps, check_result and CheckType carry the last check
 * into update, qrCode holds the latest code, and isUptate blocks new checks while a save is
 * pending. Reader hardware is powered and opened in firstInitIDCard and onResume, and released in
 * onStop and onDestroy. Addresses and options are kept through SpFile and ShareCookie.
 */
package com.jx.check;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridavan.android_verify_app.card.RFCardReaderSample;

import com.common.pos.api.util.posutil.PosUtil;
import com.jx.dialog.ExitDialog2;
import com.jx.dialog.TianbaoDialog;
import com.jx.http.WebServiceImpl;
import com.jx.util.CustomClickListener;
import com.jx.util.ProgressDialog;
import com.jx.util.SpFile;
import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.scan.scanDecoder.ScanDecoder;
import com.pridavan.android_verify_app.common.PackageUtils;
import com.pridavan.android_verify_app.dialog.UpdateDialog;
import com.zenridex.tps550.api.ZenridexException;
import com.zenridex.tps550.api.fingerprint.FingerPrint;
import com.zenridex.tps550.api.idcard.CountryMap;
import com.zenridex.tps550.api.idcard.IdCard;
import com.zenridex.tps550.api.idcard.IdentityMsg;
import com.zenridex.tps550.api.nfc.Nfc;
import com.zenridex.tps550.api.reader.SmartCardReader;
import com.zenridex.tps550.api.util.ShellUtils;
import com.zenridex.tps550.api.util.StringUtil;
import com.zenridex.tps550.api.util.SystemUtil;
import com.uuzuche.lib_zxing.activity.CaptureActivity;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import common.CommUtil;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.xutils.common.Callback;

public class MainActivityHttp extends Activity implements ScanDecoder.ResultCallback {

    public static final int PLAT_MUSIC = 1;
    public static final int PAUSE_MUSIC = 2;
    public static final int STOP_MUSIC = 3;

    /**
     * CHECK_TYPE is set to "ID" or "TICKET" by the tap handlers. qrCode holds the latest code;
     * onResult, onActivityResult, GetIDInfoTask and MyHandler cases 2 and 3 all overwrite it.
     */
    private String CHECK_TYPE = "", qrCode = "";
    private String serviceIP = "";

    private Integer servicePort;

    /**
     * Assigned in onCreate. MyHandler's case 0 uses it to show its toast.
     */
    public static Context context;
    ExecutorService exec = Executors.newCachedThreadPool();
    /**
     * Receives the results of check_ticket's network callbacks and of MyBroadcastReceiver as what
     * codes 2 to 11, and turns them into screens or dialogs on the main thread.
     */
    private final MyHandler myHandler = new MyHandler(this);

    private TextView tvTodayNum, tvTodayClear;

    private Constants.DeviceInfo deviceInfo = new Constants.DeviceInfo();
    private MyBroadcastReceiver myBroadcastReceiver = new MyBroadcastReceiver();

    private LinearLayout llCheck, llTianbao;
    private ImageView ivID, ivSetting;

    Button getData;
    byte[] fringerprint;
    private byte[] fringerprint_one;
    private byte[] fringerprint_two;
    private RFCardReaderSample rfCardSample;
    Bitmap bitmap;
    byte[] image;
    private ScanDecoder mScanDecoder;
    String fringerprintData;

    private String config134 = "";
    private ProgressDialog progressDialog;

    /**
     * Read once from the application object when this class is first loaded, so every instance of
     * the activity shares the same client.
     */
    private static TcpClient tcpClient = MyApplication.getAppContext().tcpClient;

    /**
     * Tap guard: the ID, scan and settings handlers only act while it is 0 or less. They increment
     * it on entry and set it back to 0 when they give up, finish, or their dialog returns.
     */
    private int check_bingfa = 0;//请求
    /**
     * Raw JSON text of the "data" object from the last successful check. update parses it for
     * inreturn and also sends it with inPark, so it must be filled by check_ticket before update
     * runs. check_ticket clears it at the start of each check.
     */
    private String check_result = "";

    CountryMap countryMap = CountryMap.getInstance();
    private SmartCardReader reader;
    private int power = 1;
    /**
     * isOpen receives the return code of the USB open. type stays -1 until firstInitIDCard chooses
     * a transport, 1 for USB and 0 for serial. While type is still -1, GetIDInfoTask skips the
     * read, and onPostExecute reports a failure because info is null.
     */
    private int isOpen = -1;

    private String deviceSN = null;
    private String deviceVersion = null;
    private int type = -1;
    Nfc nfc = new Nfc(this);

    /**
     * Message codes sent by ReadThread, and card-kind bytes compared with uid_data[1] of an NFC
     * result.
     */
    private final int SHOW_NFC_DATA = 0x02;    //获取到nfc 数据 逐条显示
    private final int CHECK_NFC_TIMEOUT = 0x01; //nfc 超时
    private final byte B_CPU = 0x03;
    private final byte A_CPU = 0x01;
    private final byte A_M1 = 0x02;
    private String CheckType = "";


    /**
     * Decodes NFC results from ReadThread. Byte 0 of the payload selects the layout, 'A' or 'B',
     * and the rest is shown in a toast as hex. A timeout message is received but nothing is done
     * with it.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CHECK_NFC_TIMEOUT:
                    break;
                case SHOW_NFC_DATA:
                    byte[] uid_data = (byte[]) msg.obj;


                    if (uid_data[0] == 'B') {

                        // For a 'B' card, byte 16 holds the ATQB length, the ATQB starts at byte
                        // 17, and the four PUPI bytes start at byte 29. The length is a signed
                        // Java byte, so the code relies on it being between 0 and 127.
                        byte[] atqb = new byte[uid_data[16]];
                        byte[] pupi = new byte[4];
                        System.arraycopy(uid_data, 17, atqb, 0, uid_data[16]);
                        System.arraycopy(uid_data, 29, pupi, 0, 4);
                        String type = "unknow";
                        if (uid_data[1] == B_CPU) {
                            type = "CPU";

                        }
                        Toast.makeText(MainActivityHttp.this, "数据：" + type + ":" + StringUtil.toHexString(atqb) + ":" + StringUtil.toHexString(pupi), Toast.LENGTH_LONG).show();
                    } else if (uid_data[0] == 'A') {

                        // For an 'A' card, ATQA is bytes 2 to 3, SAK is byte 4, and byte 5 gives
                        // the UID length. For example, uid_data[5] = 4 copies the UID from bytes 6
                        // to 9.
                        byte[] atqa = new byte[2];
                        byte[] sak = new byte[1];
                        byte[] uid = new byte[uid_data[5]];
                        System.arraycopy(uid_data, 2, atqa, 0, 2);
                        System.arraycopy(uid_data, 4, sak, 0, 1);
                        System.arraycopy(uid_data, 6, uid, 0, uid_data[5]);
                        String type = "unknow";


                        if (uid_data[1] == A_CPU) {
                            type = "CPU";
                        } else if (uid_data[1] == A_M1) {
                            type = "M1";
                        }
                        Toast.makeText(MainActivityHttp.this, "数据：" + type + ":" + StringUtil.toHexString(atqa) + ":" + StringUtil.toHexString(sak) + ":" + StringUtil.toHexString(uid), Toast.LENGTH_LONG).show();

                    }
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        progressDialog = new ProgressDialog(this);

        // The version check runs whatever the manufacturer and model are, because both branches
        // call updateVesion. Any exception is printed and startup continues.
        try {
            String carrier = android.os.Build.MANUFACTURER;
            String model = Build.MODEL;
            if (carrier.equals("LANDI") && model.equals("APOS A8")) {
                updateVesion();

            } else {
                updateVesion();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The camera permission is asked for here because CaptureActivity, started from the scan
        // button and from notice, needs the camera.
        requestPermisson();
        context = MainActivityHttp.this;

        serviceIP = "172.16.12.49";
        servicePort = 8001;

        config134 = ShareCookie.getConfig134();
        SpFile.putString("appID", "YOUR_WECHAT_APP_ID");

        // Only constructs the decoder. openScanQR later calls Create and starts decoding, and
        // closeScanQR destroys it.
        mScanDecoder = new ScanDecoder(this);
        try {

            // Logs in to the card device service before initCrad starts searching. If login fails,
            // the error is printed and setup goes on.
            DeviceService.login(this);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // initView has to run before setData and before any network reply, because the reply
        // handlers write to tvTodayNum and the other views it binds. initCrad starts an RF card
        // search at once.
        initView();
        initCrad();

        setData();
        // This button reads the contact smart card's ATR. The reader is created on the first tap
        // and reused on later taps.
        getData = findViewById(R.id.btn_id);
        getData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (reader == null) {
                        initCard2();
                    }
                    String stringBuffer = "";
                    // Devices that report the TPS360IC enum value use the slot-numbered form of
                    // the call, with slot 1. All other devices use the form with no arguments.
                    if (SystemUtil.getDeviceType() == StringUtil.DeviceModelEnum.TPS360IC.ordinal()) {
                        stringBuffer = reader.getATRString(1);
                    } else {
                        stringBuffer = reader.getATRString();
                    }

                    // An ATR that is empty or only whitespace is shown as "ATR:null". Any
                    // exception, including a null ATR string, is caught below and its message
                    // shown in a toast.
                    String result = "ATR:" + (TextUtils.isEmpty(stringBuffer.trim()) ? "null" : stringBuffer);
                    Toast.makeText(MainActivityHttp.this, result, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MainActivityHttp.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Starts one NFC read attempt, then powers up and opens the identity card module on a
        // background thread.
        initNFC();
        firstInitIDCard();

        // setData has already opened the settings dialog in this case. This toast only repeats the
        // warning.
        if (MyApplication.getAppContext().serviceIP.equals("") || MyApplication.getAppContext().device.equals("")) {
            Toast.makeText(MainActivityHttp.this, "你还未设置地址，请设置", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates the contact card reader and starts openTask, which opens the reader in the
     * background. It then switches the card power off and back on, so a card already in the slot
     * gets a fresh power-up. The slot argument 1 is used on devices reporting the TPS360IC enum
     * value.
     */
    private void initCard2() {

        reader = new SmartCardReader(this);
        new openTask().execute();
        if (SystemUtil.getDeviceType() == StringUtil.DeviceModelEnum.TPS360IC.ordinal()) {
            reader.iccPowerOff(1);
        } else {
            reader.iccPowerOff();
        }
        if (SystemUtil.getDeviceType() == StringUtil.DeviceModelEnum.TPS360IC.ordinal()) {
            if (reader.iccPowerOn(1)) {
                Toast.makeText(MainActivityHttp.this, "ICC power on success", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(MainActivityHttp.this, "ICC power on failed", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (reader.iccPowerOn()) {
                Toast.makeText(MainActivityHttp.this, "ICC power on success", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(MainActivityHttp.this, "ICC power on failed", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the installed version name to the server. On success, the string in "VersionCode" is
     * compared with that name, and any difference opens UpdateDialog with "DownPath". For example,
     * a server value of "1.2" against a local "1.3" still opens the dialog, because only equality
     * is tested. Network errors are ignored.
     */
    private void updateVesion() {

        WebServiceImpl webService = new WebServiceImpl();
        webService.update(PackageUtils.getVersionName(MainActivityHttp.this), new Callback.CacheCallback<String>() {
            @Override
            public boolean onCache(String result) {
                return false;
            }

            @Override
            public void onSuccess(String result) {

                try {
                    Log.e("result", result);
                    JSONObject json = new JSONObject(result);
                    String version = PackageUtils.getVersionName(MainActivityHttp.this);
                    if (!json.getString("VersionCode").equals(version)) {
                        new UpdateDialog(json.getString("DownPath"), MainActivityHttp.this);
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Opens NFC and starts a single ReadThread, which makes one 2000 ms activation attempt. If
     * open throws, no thread is started.
     */
    private void initNFC() {
        try {
            nfc.open();
            readThread = new ReadThread();
            readThread.start();
        } catch (ZenridexException e) {
            e.printStackTrace();
        }
    }

    Thread readThread;

    /**
     * The last identity card read. GetIDInfoTask and Readloop write it from background threads,
     * and onPostExecute reads it on the main thread.
     */
    IdentityMsg info;

    UsbManager mUsbManager;

    /**
     * Starts a new GetIDInfoTask each time it is called, because an AsyncTask instance can only be
     * executed once.
     */
    private void initIDCard() {

        new GetIDInfoTask().execute();

    }


    /**
     * 开启身份证模块
     */
    private void firstInitIDCard() {
        // Powers the identity card module using the branch that matches Build.MODEL, then waits
        // 2000 ms for it to come up. It then opens USB if isUsb finds a known device, and
        // otherwise opens serial at 115200 on /dev/ttyS0. It runs from both onCreate and onResume,
        // so on first launch it runs twice.
        new Thread() {
            @Override
            public void run() {
                super.run();

                if (Build.MODEL.contains("TPS350")) {
                    PosUtil.setFingerPrintPower(1);
                } else if (Build.MODEL.contains("TPS616")) {
                    ShellUtils.execCommand("echo 3 >/sys/class/telpoio/power_status", true);
                } else if (Build.MODEL.contains("TPS520A")) {
                    FingerPrint.fingerPrintPower(1);
                } else {
                    // 开启身份证电源
                    PosUtil.setIdCardPower(1);
                }
                // 等待模块上电
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (isUsb()) {
                    // type is set to 1 whatever open returned. isOpen keeps the result code only
                    // for the log line below.
                    isOpen = IdCard.open(1, MainActivityHttp.this);
                    type = 1;
                    Log.i("isOpen", isOpen + "------连接成功-----");
                } else {
                    try {
                        // If the serial open throws, type keeps its previous value, which is -1 on
                        // the first run. After that, GetIDInfoTask skips reading until a later
                        // call succeeds.
                        IdCard.open(115200, "/dev/ttyS0");
                        type = 0;

                    } catch (ZenridexException e1) {
                        Log.e("isOpen", "------连接失败-----");
                        e1.printStackTrace();
                    }

                }
            }
        }.start();
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onStop closes IdCard and switches the module power off, so coming back to the screen
        // needs the module powered and reopened.
        firstInitIDCard();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Reads one identity card in the background. doInBackground returns the caught
     * ZenridexException, or null when there was no error or no read was tried. onPostExecute needs
     * both a null result and a non-null info to count the read as a success.
     */
    private class GetIDInfoTask extends AsyncTask<Void, Integer, ZenridexException> {
        android.app.ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The ATR button stays disabled for the whole read and is enabled again in
            // onPostExecute.
            getData.setEnabled(false);
            dialog = new android.app.ProgressDialog(MainActivityHttp.this);
            dialog.setTitle("操作中");
            dialog.setMessage("连接读卡器...");
            dialog.setCancelable(false);
            dialog.show();
            // The tap guard is released when the read starts, not when it ends. The old card data
            // is cleared so that a failed read cannot reuse the previous person's details.
            check_bingfa = 0;
            info = null;
            bitmap = null;
            fringerprintData = "";
            fringerprint = null;
            deviceSN = null;
        }

        @Override
        protected ZenridexException doInBackground(Void... voids) {
            ZenridexException result = null;

            Log.i("type----------------->", type + "------type-----");
            try {
                IdCard idCard;

                if (type == 1) {
                    idCard = new IdCard(MainActivityHttp.this);

                } else if (type == 0) {
                    idCard = new IdCard();
                    Long time = System.currentTimeMillis();
                    Log.e("time0-------->", time + "");
                } else {
                    return null;
                }
                // Waits up to 4000 ms for a card. A null result means no card was found: the task
                // then returns null with info still null, and the user sees the failure toast.
                info = idCard.checkIdCardOverseas(4000);

                if (info != null) {
                    image = idCard.getIdCardImageOverseas(info);
                    // Photo size check: on the TPS900 enum values, 2048 or 1024 bytes are
                    // accepted. On other devices, card type "I" must be exactly 1024 bytes and
                    // other types may be 2048 or 1024. A mismatch returns a new exception, so a
                    // card whose info was read, for example type "I" with a 2048-byte photo, is
                    // still reported as a failure.
                    if(SystemUtil.getDeviceType() == StringUtil.DeviceModelEnum.TPS900.ordinal() || SystemUtil.getDeviceType() == StringUtil.DeviceModelEnum.TPS900MB.ordinal()) {
                        Log.d("idcard demo", "image.length:" + image.length);
                        if (image.length != 2048 && image.length != 1024) {
                            return new ZenridexException();
                        }
                    } else {
                        if ("I".equals(info.getCard_type())) {
                            if (image.length != 1024) {
                                return new ZenridexException();
                            }
                        } else {
                            Log.d("idcard demo", "image.length:" + image.length);
                            if (image.length != 2048 && image.length != 1024) {
                                return new ZenridexException();
                            }
                        }
                    }
                    bitmap = idCard.decodeIdCardImageOverseas(image);
                }
            } catch (ZenridexException e) {
                e.printStackTrace();
                result = e;
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (values[0] == 1) {
                dialog.setMessage("串口/USB读取身份证");
            }
        }

        @Override

        protected void onPostExecute(ZenridexException result) {
            super.onPostExecute(result);
            try {
                dialog.dismiss();
                getData.setEnabled(true);
                // This branch runs only when there was no exception and info was set.
                if (result == null && info != null) {

                    Toast.makeText(MainActivityHttp.this, "身份证读取成功", Toast.LENGTH_LONG).show();
                    if (SystemUtil.getDeviceType() == StringUtil.DeviceModelEnum.TPS900.ordinal() || SystemUtil.getDeviceType() == StringUtil.DeviceModelEnum.TPS900MB.ordinal()) {

                    } else {
                        if ("I".equals(info.getCard_type())) {
                        }
                    }
                    getData.setText("");
                    getData.setText(info.getName() + ":" + info.getNo());

                    // The identity number takes the place of a scanned code and is checked with
                    // type "IC". check_ticket shows its progress dialog from here, on the main
                    // thread.
                    qrCode = info.getNo();
                    check_ticket(qrCode, "IC");
                } else {
                    Toast.makeText(MainActivityHttp.this, "身份证模块读取失败，请重试", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(MainActivityHttp.this, "身份证抛出异常", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void initView() {
        llCheck = findViewById(R.id.ll_check);
        llTianbao = findViewById(R.id.ll_tianbao);
        ivID = findViewById(R.id.iv_id);
        ivSetting = findViewById(R.id.iv_setting);
        // Starts an identity card read, but only when the tap guard is free, both server and
        // terminal addresses are set, and no gate save is pending (isUptate). In every case where
        // the read does not start, the guard is released.
        ivID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (check_bingfa <= 0) {
                    check_bingfa++;
                    if (MyApplication.getAppContext().serviceIP.equals("") || MyApplication.getAppContext().device.equals("")) {
                        Toast.makeText(MainActivityHttp.this, "你还未设置地址，请设置", Toast.LENGTH_SHORT).show();
                        check_bingfa = 0;
                    } else {
                        if (isUptate == true) {
                            Toast.makeText(MainActivityHttp.this, "过闸数据正在保存请等待..", Toast.LENGTH_SHORT).show();
                            check_bingfa = 0;
                        } else {
                            CHECK_TYPE = "ID";
                            initIDCard();
                        }
                    }

                }
            }
        });
        // Opens the QR scanner with request code 1212, so the result is handled in
        // onActivityResult. The guard is released right away because the check starts later, from
        // that callback.
        llCheck.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (check_bingfa <= 0) {
                    check_bingfa++;
                    if (MyApplication.getAppContext().serviceIP.equals("") || MyApplication.getAppContext().device.equals("")) {
                        Toast.makeText(MainActivityHttp.this, "你还未设置地址，请设置", Toast.LENGTH_SHORT).show();
                        check_bingfa = 0;
                    } else {
                        if (isUptate == true) {
                            Toast.makeText(MainActivityHttp.this, "过闸数据正在保存请等待..", Toast.LENGTH_SHORT).show();
                            check_bingfa = 0;
                        } else {
                            CHECK_TYPE = "TICKET";
                            Intent intent = new Intent(MainActivityHttp.this, CaptureActivity.class);
                            startActivityForResult(intent, 1212);
                            check_bingfa = 0;
                        }
                    }
                }
            }
        });
        llTianbao.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                // The number entered in the dialog is posted by upTianbao.
                new TianbaoDialog(MainActivityHttp.this, new TianbaoDialog.onHttpCallBack() {
                    @Override
                    public void onClick(String number) {
                        upTianbao(number);
                    }
                });
            }
        });
        findViewById(R.id.iv_exit_app).setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View view) {
                // After confirmation, clears the stored login flag and site, then closes this
                // screen.
                new ExitDialog2(SpFile.getString("sitename"), MainActivityHttp.this, new ExitDialog2.onHttpCallBack() {
                    @Override
                    public void onClick() {
                        SpFile.putBoolean("login", false);
                        SpFile.putString("site", "");
                        finish();
                    }
                });
            }
        });
        ivSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (check_bingfa <= 0) {
                    check_bingfa++;

                    // The dialog callbacks release the tap guard both on save and on cancel.
                    new SettingDialog(MyApplication.getAppContext().serviceIP, MainActivityHttp.this, new SettingDialog.onHttpCallBack() {
                        @Override
                        public void onClick(String serviceIP, String device, String voice, boolean check) {

                            try {
                                check_bingfa = 0;
                                // device and voice are saved even when serviceIP is empty. The
                                // in-memory serviceIP and the stored url change only when
                                // serviceIP is non-empty, so an empty entry keeps the old address
                                // and shows a warning.
                                MyApplication.getAppContext().device = device;
                                MyApplication.getAppContext().voice = voice;
                                ShareCookie.saveDevice(device);
                                ShareCookie.saveVoice(voice);
                                SpFile.putString("ip", device);
                                if (!serviceIP.equals("")) {
                                    MyApplication.getAppContext().serviceIP = serviceIP;


                                    if (check) {
                                        SpFile.putBoolean("check", true);
                                        SpFile.putString("url", "http://" + serviceIP + "/CHttpServer");
                                    } else {
                                        SpFile.putBoolean("check", false);
                                        SpFile.putString("url", "http://" + serviceIP);
                                    }
                                    if (device.equals("")) {
                                        Toast.makeText(MainActivityHttp.this, "终端地址未配置", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(MainActivityHttp.this, "检票地址未配置", Toast.LENGTH_SHORT).show();

                                }
                            } catch (Exception e) {
                                e.printStackTrace();

                            }
                        }

                        @Override
                        public void onCancle() {
                            check_bingfa = 0;
                        }
                    });
                }
            }
        });
        tvTodayNum = findViewById(R.id.tv_today_num);
        tvTodayClear = findViewById(R.id.tv_today_clear);
        // Today's counter is read from ShareCookie. update adds each successful entry to it, and
        // the clear link resets it to 0.
        tvTodayNum.setText("" + ShareCookie.getTodayNum());

        tvTodayClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new NoticeDialog("是否清除今日入园人数？", MainActivityHttp.this, new NoticeDialog.onHttpCallBack() {
                    @Override
                    public void onClick() {
                        ShareCookie.saveTodayNum(0);
                        tvTodayNum.setText("0");
                    }

                    @Override
                    public void onCancle() {

                    }
                });
            }
        });
    }


    /**
     * @Description: 获取相机权限
     */
    private void requestPermisson() {
        // On API 23 and above, the camera permission must be asked for at run time. Older versions
        // grant it at install. The answer is not read here; request code 1 is only the tag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int check = checkSelfPermission(Manifest.permission.CAMERA);
            if (check != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = {"android.permission.CAMERA"};
                requestPermissions(permissions, 1);
            }
        }
    }

    /**
     * @Description: 播放语音
     */
    private void playingmusic(int type, String sound) {
        // Starts the playback service only when the voice setting is non-empty, passing the play
        // type and the sound name as extras.
        if (!MyApplication.getAppContext().voice.equals("")) {
            Intent intent = new Intent(MainActivityHttp.this, PlayingMusicServices.class);
            intent.putExtra("type", type);
            intent.putExtra("sound", sound);
            startService(intent);
        }

    }

    private void initCrad() {
        // The card reader sample calls displayRFCardInfo once per card found. The search is
        // stopped first so the same card is not reported again while it is being checked.
        rfCardSample = new RFCardReaderSample(this) {
            @Override
            protected void displayRFCardInfo(String raw) {
                rfCardSample.stopSearch();
                if (raw.equals("error")) {
                    Toast.makeText(MainActivityHttp.this, "读卡错误，请重试", Toast.LENGTH_SHORT).show();
                    threadStart();
                } else {
                    // The converted code is read as hex and sent on as decimal. For example,
                    // "00FF" becomes BigInteger 255, which is sent as "255". s must be a non-empty
                    // hex string, or the BigInteger constructor throws NumberFormatException.
                    String s = CommUtil.changeICCode(raw);
                    BigInteger bi = new BigInteger(s, 16); //16进制，不可修改
                    String s1 = bi.toString();
                    check_ticket(s1, "IC");
                    // threadStart starts the search again after a 1000 ms delay, without waiting
                    // for the server's reply to the check.
                    threadStart();

                }
            }


            @Override
            protected void onDeviceServiceCrash() {
                // If the device service crashes, threadStart logs in again and restarts the
                // search.
                threadStart();
            }
        };
        rfCardSample.searchCard();
    }

    /**
     * Opens the settings dialog only while the server address or the terminal address is empty.
     * Because it runs from onCreate and onRestart, the dialog keeps coming back until both are
     * set.
     */
    private void setData() {
        if (MyApplication.getAppContext().serviceIP.equals("") || MyApplication.getAppContext().device.equals("")) {
            Toast.makeText(MainActivityHttp.this, "请配置地址", Toast.LENGTH_SHORT).show();
            new SettingDialog("", MainActivityHttp.this, new SettingDialog.onHttpCallBack() {
                @Override
                public void onClick(String serviceIP, String device, String voice, boolean check) {
                    try {
                        MyApplication.getAppContext().device = device;
                        MyApplication.getAppContext().voice = voice;
                        ShareCookie.saveDevice(device);
                        ShareCookie.saveVoice(voice);
                        SpFile.putString("ip", device);
                        if (!serviceIP.equals("")) {
                            MyApplication.getAppContext().serviceIP = serviceIP;

                            if (check) {
                                SpFile.putBoolean("check", true);

                                SpFile.putString("url", "http://" + serviceIP + "/CHttpServer");
                            } else {
                                SpFile.putBoolean("check", false);
                                SpFile.putString("url", "http://" + serviceIP);
                            }

                            if (device.equals("")) {
                                Toast.makeText(MainActivityHttp.this, "终端地址未配置", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(MainActivityHttp.this, "检票地址未配置", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception while saving the settings is reported as a format error,
                        // and the values already written before the failure are kept.
                        Toast.makeText(MainActivityHttp.this, "格式不正确请重新设置", Toast.LENGTH_SHORT).show();

                    }
                }

                @Override
                public void onCancle() {

                }
            });
        }
    }

    /**
     * Shows a message. Confirming opens the scanner for the next ticket with request 1212, and
     * cancelling restarts the RF card search. Several MyHandler cases stop that search before
     * calling this.
     */
    private void notice(String content) {
        new NoticeDialog(content, MainActivityHttp.this, new NoticeDialog.onHttpCallBack() {
            @Override
            public void onClick() {
                Intent intent = new Intent(MainActivityHttp.this, CaptureActivity.class);
                startActivityForResult(intent, 1212);
            }

            @Override
            public void onCancle() {
                rfCardSample.searchCard();
            }
        });
    }


    /**
     * Sends the code and its source type to the server. A reply with errcode "00000" is rebuilt as
     * the string "OPEN,intype,errmsg,15,code,ticketname,incount,0,ticketcode,<fixed
     * start>,endtime,headpath,usercardid,username,END". MyHandler then reads that string by
     * position: index 2 is the message, 5 the ticket name, 6 the count, 8 the ticket code, 10 the
     * end time, 11 the head path, 12 the ID number and 13 the name.
     */
    private void check_ticket(String Qrcode, String type) {

        progressDialog.show();
        CheckType = type;
        check_result = "";
        WebServiceImpl webService = new WebServiceImpl();
        webService.checkTicket(type, Qrcode, new Callback.CacheCallback<String>() {
            @Override
            public boolean onCache(String result) {
                return false;
            }

            @Override
            public void onSuccess(String result) {

                try {
                    progressDialog.dismiss();
                    JSONObject json = new JSONObject(result);
                    if (json.getString("errcode").equals("00000")) {
                        JSONObject data = json.getJSONObject("data");

                        String type = data.getString("intype");
                        String ticktName = data.getString("ticketname");
                        String ticktCode = data.getString("ticketcode");
                        String endTime = data.getString("endtime");
                        String count = data.getString("incount");
                        String inreturn = data.getString("inreturn");//可否被重入 0 不可 1 可

                        // Optional fields default to "". Because the string ends with "END", split
                        // keeps these empty middle fields, so the positions stay fixed. A comma
                        // inside any field would shift every later position.
                        String headUrl = "", IdNumber = "", IdName = "", toast_message = "";
                        if (data.has("headpath")) {
                            headUrl = data.getString("headpath");
                        }
                        if (data.has("usercardid")) {
                            IdNumber = data.getString("usercardid");
                        }
                        if (data.has("username")) {
                            IdName = data.getString("username");
                        }
                        toast_message = data.getString("errmsg");
                        String msg = "OPEN," + type + "," + toast_message + ",15," + Qrcode + "," + ticktName + "," + count + ",0," + ticktCode + ",2019-05-24 00:00:00," + endTime + "," + headUrl + "," + IdNumber + "," + IdName + ",END";
                        // The server's intype replaces the caller's type. update later sends it
                        // with inPark.
                        CheckType = type;
                        Message message = Message.obtain();
                        // An inreturn of "0" leads to message 2, which opens the detail screen.
                        // Any other value leads to message 3, which asks for a head count and then
                        // calls update. update posts only when inreturn is not "0", which matches
                        // this split.
                        if (inreturn.equals("0")) {
                            message.what = 2;
                        } else {
                            message.what = 3;
                        }
                        message.obj = msg;
                        // check_result is saved before the message is sent, because update,
                        // started from the dialog of message 3, parses it.
                        check_result = json.getString("data");
                        myHandler.sendMessage(message);

                    } else {
                        // Any other errcode sends the server's errmsg as message 7, which is shown
                        // with notice.
                        String msg = json.getString("errmsg");
                        Message message = Message.obtain();
                        message.what = 7;
                        message.obj = msg;
                        myHandler.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e("e", "error");
                progressDialog.dismiss();
                Message message = Message.obtain();
                // Message 11 makes MyHandler show a fixed "check address error" notice.
                message.what = 11;
                message.obj = ex;
                myHandler.sendMessage(message);
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });

    }

    /**
     * Posts an entry for the chosen head count. It parses check_result, calls inPark only when
     * inreturn is not "0", and sends CheckType, the code, the count and the raw check data. On
     * errcode "00000", today's counter grows by num: for example, 12 plus "3" saves and shows 15.
     * Then notice reports the count, with error_message added on a new line when it is non-empty.
     */
    private void update(String number, String num, String error_message) {

        try {
            progressDialog.show();
            JSONObject js = new JSONObject(check_result);

            if (!js.getString("inreturn").equals("0")) {
                WebServiceImpl webService = new WebServiceImpl();
                webService.inPark(CheckType, number, num, check_result, new Callback.CacheCallback<String>() {
                    @Override
                    public boolean onCache(String result) {
                        return false;
                    }

                    @Override
                    public void onSuccess(String result) {
                        try {
                            progressDialog.dismiss();
                            JSONObject json = new JSONObject(result);
                            if (json.getString("errcode").equals("00000")) {
                                progressDialog.dismiss();
                                // num must parse as an int. Otherwise Integer.valueOf throws, the
                                // catch below prints the error, and neither the counter nor the
                                // notice is updated.
                                ShareCookie.saveTodayNum(ShareCookie.getTodayNum() + Integer.valueOf(num));
                                tvTodayNum.setText("" + ShareCookie.getTodayNum());
                                if (error_message.equals("")) {
                                    notice("已检票" + num + "人");
                                } else {
                                    notice("已检票" + num + "人" + "\n" + error_message);
                                }

                            } else {
                                Toast.makeText(MainActivityHttp.this, "核验失败，请重试", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onCancelled(CancelledException cex) {
                    }

                    @Override
                    public void onFinished() {
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts the number entered in the filing dialog and shows a toast for success or failure based
     * on errcode. A network error only closes the progress dialog.
     */
    private void upTianbao(String number) {
        progressDialog.show();
        WebServiceImpl webService = new WebServiceImpl();
        webService.upTianbao(number, new Callback.CacheCallback<String>() {
            @Override
            public boolean onCache(String result) {
                return false;
            }

            @Override
            public void onSuccess(String result) {

                try {
                    progressDialog.dismiss();
                    JSONObject json = new JSONObject(result);
                    if (json.getString("errcode").equals("00000")) {
                        Toast.makeText(MainActivityHttp.this, "填报成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MainActivityHttp.this, "填报失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });

    }

    Thread thread;

    /**
     * Logs in to the device service again, because onStop or a service crash may have logged it
     * out. It then starts a new thread that waits 1000 ms before searching for a card again. The
     * thread field only keeps the most recent thread.
     */
    private void threadStart() {
        try {
            DeviceService.login(this);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        thread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Thread.sleep(1000);
                    if (rfCardSample != null)
                        rfCardSample.searchCard();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }


    public void openScanQR() {

        // Whichever branch of the if runs, cameraID stays 0, so camera index 0 is always used.
        int cameraID = 0;
        int ret;
        if (cameraID == 0)
            cameraID = 0;
        else
            cameraID = 1;
        // A non-zero code from Create or from startScanDecode ends the attempt without any
        // message. Decoding is started with an empty parameter map only after Create returns 0.
        ret = mScanDecoder.Create(cameraID, this);
        if (ret != 0) {
            switch (ret) {
                default:
                    break;
            }
        } else {
            Map<String, String> par = new HashMap<String, String>();

            int ret_code = mScanDecoder.startScanDecode(this, par);
            if (ret_code != 0) {
                switch (ret_code) {
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onResult(String text) {
        // Only stores the decoded text. The RESULT_OK branch for request 1001 in onActivityResult
        // checks whatever qrCode holds at that point.
        qrCode = text;
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onTimeout() {

    }

    public void closeScanQR() {
        mScanDecoder.Destroy();
    }

    /**
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle bundle;
        String result;
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:


                // For request 0, data must carry a "number" extra. A null Intent or a missing
                // extra would throw here.
                qrCode = data.getStringExtra("number");
                if (!qrCode.equals("")) {
                    // When checkTF recognises a report link, the extracted code is checked as
                    // "IC". Any other text is checked as "TICKET".
                    if (checkTF(qrCode).equals("")) {//判断是否为同方二维码
                        check_ticket(qrCode, "TICKET");
                    } else {
                        check_ticket(checkTF(qrCode), "IC");
                    }
                }
                break;
            case 1001:
                try {
                    // Both sleeps run on the main thread and block the UI while they last.
                    // isUptate stays true only for the 5000 ms inside this call.
                    // MyBroadcastReceiver also clears it when a save-success message arrives.
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (resultCode == Activity.RESULT_OK) { // 判断是否成功

                    closeScanQR();
                    isUptate = true;
                    check_ticket(qrCode, "TICKET");

                    try {
                        Thread.sleep(5000);
                        isUptate = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                // The card search restarts whether or not the scan succeeded.
                rfCardSample.searchCard();
                break;
            case 1212:
                //处理扫描结果
                if (null != data) {
                    bundle = data.getExtras();
                    if (bundle == null) {
                        break;
                    }
                    if (bundle.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_SUCCESS) {
                        result = bundle.getString(CodeUtils.RESULT_STRING);
                        qrCode = result;
                        if (!qrCode.equals("")) {
                            if (checkTF(qrCode).equals("")) {//判断是否为同方二维码
                                check_ticket(qrCode, "TICKET");
                            } else {
                                check_ticket(checkTF(qrCode), "IC");
                            }
                        }
                    } else if (bundle.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_FAILED) {
                        Toast.makeText(MainActivityHttp.this, "解析二维码失败", Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    /**
     * Returns "ZYTF" followed by the text between the first and second "code=" when the known
     * report-link prefix is present, and returns "" otherwise. For example, a link ending in
     * "code=ab12" gives "ZYTFab12". If nothing follows "code=", split drops the empty trailing
     * part, result[1] throws, and the method returns "".
     */
    private String checkTF(String qrCode) {
        //截取二维码code
        String code = "";
        try {
            if (qrCode.contains("http://project.example/tfwl-app/#/report-detail?code=")) {
                String[] result = qrCode.split("code=");
                code = "ZYTF" + result[1];
                return code;
            } else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Undoes what onStop did: it logs in again, closes any open scanner, and restarts the card
     * search. It also reopens settings if they are still incomplete.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            DeviceService.login(this);
            closeScanQR();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        rfCardSample.searchCard();
        setData();
    }

    @Override
    protected void onDestroy() {
        // Releases the scanner, the card search, the device service and the identity card, then
        // switches off the module power with the same model checks used for powering it on. Any
        // failure is printed and the rest of the cleanup in the try block is skipped.
        super.onDestroy();
        try {
            closeScanQR();
            rfCardSample.stopSearch();
            DeviceService.logout();
            IdCard.close();
            if (Build.MODEL.contains("TPS350")) {
                PosUtil.setFingerPrintPower(0);
            } else if (Build.MODEL.contains("TPS616")) {
                ShellUtils.execCommand("echo 4 > /sys/class/telpoio/power_status", false);
            } else {
                PosUtil.setIdCardPower(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        // Stops the card search, logs out and switches the identity module off, using the same
        // model branches as firstInitIDCard. onResume powers it on again and onRestart logs back
        // in.
        super.onStop();
        try {
            rfCardSample.stopSearch();
            DeviceService.logout();
            IdCard.close();
            if (Build.MODEL.contains("TPS350")) {
                PosUtil.setFingerPrintPower(0);
            } else if (Build.MODEL.contains("TPS616")) {
                ShellUtils.execCommand("echo 4 > /sys/class/telpoio/power_status", false);
            } else if (Build.MODEL.contains("TPS520A")) {
                FingerPrint.fingerPrintPower(0);

            } else {
                PosUtil.setIdCardPower(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Turns the what codes from check_ticket and MyBroadcastReceiver into screens. Case 2 opens
     * CheckInfoActivity, case 3 opens the head-count dialog, and cases 4 to 11 show fixed or
     * server-supplied notices.
     */
    private class MyHandler extends Handler {// 新建类继承Handler

        private WeakReference<MainActivityHttp> mActivity;

        MyHandler(MainActivityHttp activity) {

            mActivity = new WeakReference<>(activity);

        }


        @Override

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(context, "连接异常", Toast.LENGTH_SHORT).show();

                    break;
                case 2:

                    // The card search is stopped before the detail screen opens, and onRestart
                    // restarts it when the user comes back.
                    rfCardSample.stopSearch();
                    Log.i("return_msg", msg.obj.toString());
                    String s = msg.obj.toString();
                    String data;
                    try {
                        String[] value = s.split(",");
                        qrCode = value[8];
                        // Builds the payload for CheckInfoActivity in the order ticket name,
                        // ticket code, name, ID number, count, end time, message. For example, the
                        // fields "Adult", "C1", "", "", "2", end, "ok" give "Adult,C1,,,2,end,ok".
                        // A string with fewer than 14 fields throws, and the exception is caught
                        // below.
                        data = value[5] + "," + value[8] + "," + value[13] + "," + value[12] + "," + value[6] + "," + value[10] + "," + value[2];
                        Intent intent = new Intent(MainActivityHttp.this, CheckInfoActivity.class);
                        intent.putExtra("data", data);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:

                    rfCardSample.stopSearch();
                    Log.i("return_msg", msg.obj.toString());
                    String str = msg.obj.toString();
                    try {
                        String[] value = str.split(",");
                        String tipMessage = "检票信息：" + value[5];
                        // The name and ID number lines are added only when those fields are
                        // non-empty.
                        if (!value[13].equals("") && value[13] != null) {
                            tipMessage += "\n\n身份姓名：" + value[13];
                        }
                        if (!value[12].equals("") && value[12] != null) {
                            tipMessage += "\n\n身份号码：" + value[12];
                        }
                        tipMessage += "\n\n可入人数：" + value[6] +
                                "\n\n有效期至：" + value[10] +
                                "\n\n门票编码：" + value[8];
                        qrCode = value[8];
                        String error_message = value[2];
                        // The count at position 6 must parse as an int. It is passed as the
                        // dialog's number together with the head image path at position 11. The
                        // number the user chooses goes to update along with the server message at
                        // position 2.
                        new CheckNumberDialog2(Integer.valueOf(str.split(",")[6]), tipMessage, value[11], MainActivityHttp.this, new CheckNumberDialog2.onHttpCallBack() {
                            @Override
                            public void onClick(String number) {

                                update(qrCode, number, error_message);
                            }

                            @Override
                            public void onCancle() {
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 4:

                    rfCardSample.stopSearch();
                    notice("使用中");
                    break;
                case 5://"园区错"

                    notice("园区错");
                    break;
                case 6://    "已入园"
                    notice("已入园");
                    break;
                case 7:// 检票失败信息显示

                    // Server error text from check_ticket is trimmed before it is shown.
                    String result = msg.obj.toString().trim();
                    notice(result);

                    break;
                case 8://    "日期错"
                    notice("日期错");
                    break;
                case 9://    "已闭园"
                    notice("已闭园");
                    break;
                case 10:

                    notice("终端地址错误");

                    break;
                case 11:

                    notice("检票地址错误");
                    break;
            }

        }

    }

    /**
     * @Description: 解析两枚指纹的位置与质量信息
     */
    private String getFingerInfo(byte[] fpData) {
        // Expects exactly 1024 bytes made of two 512-byte records, each starting with 0x43. In
        // each record, byte 4 is the status, byte 5 the finger position and byte 6 the quality.
        // Any other input gives a single fixed resource string instead.
        String fpInfo = "";
        if (fpData == null || fpData.length != 1024 || fpData[0] != 0x43) {
            fpInfo = getString(R.string.idcard_wdqhbhzw);
        } else {// 第一个指纹
            // 手指位置
            fpInfo += GetFingerName(fpData[5]);
            // When the status byte is 0x01, the quality value is shown. For example, position 11
            // with quality 80 shows the name for 11 followed by the quality label and 80. Any
            // other status byte is shown as its status name.
            if (fpData[4] == 0x01) {// 指纹质量
                fpInfo += " " + getString(R.string.idcard_zwzl) + String.valueOf(fpData[6]);
            } else {
                fpInfo += GetFingerStatus(fpData[4]);
            }
            fpInfo += "  ";
            // The second record, at offset 512, is added only when its first byte is also 0x43.
            if (fpData[512] == 0x43) {// 当存在第二个指纹数据时

                fpInfo += GetFingerName(fpData[517]);
                if (fpData[516] == 0x01) {// 指纹质量
                    fpInfo += " " + getString(R.string.idcard_zwzl) + String.valueOf(fpData[518]);
                } else {
                    fpInfo += GetFingerStatus(fpData[516]);
                }
            }
        }
        return fpInfo;
    }

    /*
     * usb设备过滤
     */
    private boolean isUsb() {

        // Looks through the attached USB devices and returns true at the first one matching one of
        // the three vendor and product ID pairs below. No match, or no devices at all, gives
        // false, and firstInitIDCard then uses serial.
        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceHashMap = mUsbManager.getDeviceList();
        Iterator<UsbDevice> iterator = deviceHashMap.values().iterator();

        while (iterator.hasNext()) {
            UsbDevice usbDevice = iterator.next();
            int pid = usbDevice.getProductId();
            int vid = usbDevice.getVendorId();
            Log.i("usbDevice------------>", "" + vid);
            Log.i("usbDevice------------>", "" + pid);
            if ((pid == 50010 && vid == 1024) || (pid == 22352 && vid == 1155) || (pid == 650 && vid == 10473)) {
                return true;
            }
        }
        return false;
    }

    /*
     * 身份证模块读取消息处理
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }).start();

                    break;
                case 1:
                    new GetIDInfoTask().execute();

                    break;
                default:
                    break;
            }
        }
    };

    //获取指纹位置名称
    private String GetFingerName(int fingerPos) {
        //手指所在位置
        String fingerName = "";
        switch (fingerPos) {
            case 11:
                fingerName = getString(R.string.idcard_ysmz);
                break;
            case 12:
                fingerName = getString(R.string.idcard_yssz);
                break;
            case 13:
                fingerName = getString(R.string.idcard_yszz);
                break;
            case 14:
                fingerName = getString(R.string.idcard_yshz);
                break;
            case 15:
                fingerName = getString(R.string.idcard_ysxz);
                break;
            case 16:
                fingerName = getString(R.string.idcard_zsmz);
                break;
            case 17:
                fingerName = getString(R.string.idcard_zssz);
                break;
            case 18:
                fingerName = getString(R.string.idcard_zszz);
                break;
            case 19:
                fingerName = getString(R.string.idcard_zshz);
                break;
            case 20:
                fingerName = getString(R.string.idcard_zsxz);
                break;
            case 97:
                fingerName = getString(R.string.idcard_ysbqdzw);
                break;
            case 98:
                fingerName = getString(R.string.idcard_zsbqdzw);
                break;
            case 99:
                fingerName = getString(R.string.idcard_qtbqdzw);
                break;
            default:
                fingerName = getString(R.string.idcard_zwwz);
                break;
        }
        return fingerName;
    }

    //获取指纹状态名称
    private String GetFingerStatus(int fingerStatus) {
        String fingerStatusName = "";
        switch (fingerStatus) {
            case 0x01:
                fingerStatusName = getString(R.string.idcard_zccg);
                break;
            case 0x02:
                fingerStatusName = getString(R.string.idcard_zcsb);
                break;
            case 0x03:
                fingerStatusName = getString(R.string.idcard_wzc);
                break;
            case 0x09:
                fingerStatusName = getString(R.string.idcard_zcztwz);
                break;
            default:
                fingerStatusName = getString(R.string.idcard_zcztwz);
                break;
        }
        return fingerStatusName;
    }

    //用于检票

    boolean isUptate = false;

    /**
     * Reacts only to the "tcpClientReceiver" action. The action must not be null, because a switch
     * on a null String throws. The TCP text is sorted by substring in this order: OPEN or ADMIN,
     * then "msg:", then Error, then Start, then an invalid terminal IP. A message matching an
     * earlier test never reaches the later ones.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override

        public void onReceive(Context context, Intent intent) {

            String mAction = intent.getAction();

            switch (mAction) {

                case "tcpClientReceiver"://tcp消息反馈

                    String msg = intent.getStringExtra("tcpClientReceiver");
                    Message message;
                    try {
                        // Gate open or admin replies use the same comma layout as check_ticket's
                        // string, so message 2 can read them by position.
                        if (msg.contains("OPEN") || msg.contains("ADMIN")) {

                            message = Message.obtain();

                            message.what = 2;

                            message.obj = msg;

                            myHandler.sendMessage(message);
                        } else if (msg.contains("msg:")) {
                            if (msg.contains("过闸数据保存成功")) {
                                isUptate = false;
                            }

                        } else if (msg.contains("Error")) {
                            try {
                                // msgInfo[5] throws for messages with fewer than six comma fields,
                                // so those messages are dropped by the catch. Messages containing
                                // the "in use" text go to message 4, and all other errors to
                                // message 5.
                                String[] msgInfo = msg.split(",");
                                // 不足六段的错误消息不处理
                                String errorInfo = msgInfo[5];
                                if (msg.contains("使用中")) {

                                    message = Message.obtain();

                                    message.what = 4;

                                    message.obj = msg;

                                    myHandler.sendMessage(message);

                                } else {

                                    message = Message.obtain();

                                    message.what = 5;

                                    message.obj = msg;

                                    myHandler.sendMessage(message);

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else if (msg.contains("Start")) {

                            message = Message.obtain();

                            message.what = 6;

                            message.obj = msg;

                            myHandler.sendMessage(message);

                        } else if (msg.contains("终端IP无效")) {

                            // The invalid terminal IP reply is shown with case 9's notice.
                            message = Message.obtain();

                            message.what = 9;

                            message.obj = msg;

                            myHandler.sendMessage(message);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;


            }


        }
    }

    private class openTask extends AsyncTask<Void, Integer, Boolean> {

        @Override

        protected void onPreExecute() {

            super.onPreExecute();

        }

        @Override

        protected Boolean doInBackground(Void... params) {

            // On the TPS450C enum value, the module is powered first and given 3000 ms to start.
            // That model and the TPS360IC enum value open slot 1, and all others use open with no
            // arguments.
            if (SystemUtil.getDeviceType() == StringUtil.DeviceModelEnum.TPS450C.ordinal()) {
                FingerPrint.fingericPower(1);
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return ((SystemUtil.getDeviceType() == StringUtil.DeviceModelEnum.TPS450C.ordinal()) ||
                    (SystemUtil.getDeviceType() == StringUtil.DeviceModelEnum.TPS360IC.ordinal()))
                    ? reader.open(1) : reader.open();

        }

        @Override

        protected void onPostExecute(Boolean result) {

            // Only shows a toast with the result. initCard2 does not wait for it before powering
            // on the card.
            if (result) {

                Toast.makeText(MainActivityHttp.this, "Open reader succeess", Toast.LENGTH_SHORT).show();

            } else {

                Toast.makeText(MainActivityHttp.this, "Open reader failed", Toast.LENGTH_SHORT).show();

            }

        }

    }


    /**
     * Polls for an identity card once a second, forever; nothing in the while loop breaks out of
     * it. It searches over USB when type is 1 and over serial otherwise. A find result of 0
     * triggers a read with a 3000 ms timeout into info, and every pass sends an empty message 0 to
     * mHandler.
     */
    class Readloop extends Thread {
        public void run() {

            int find = 1;

            String portPath = "/dev/ttyS0";
            int baudrate = 115200;
            while (true) {
                IdCard idCard;

                if (type == 1) {
                    idCard = new IdCard(MainActivityHttp.this);
                    find = IdCard.usb_idcard_find();

                } else {
                    idCard = new IdCard();
                    Long time = System.currentTimeMillis();
                    Log.e("time0-------->", time + "");
                    find = idCard.serial_idcard_find(portPath, baudrate);

                }
                if (find == 0) {//找到卡
                    try {
                        info = idCard.checkIdCardOverseas(3000);
                    } catch (ZenridexException e) {
                        e.printStackTrace();
                    }

                }

                Message msg = new Message();
                msg.what = 0;
                msg.obj = info;
                mHandler.sendEmptyMessage(0);


                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


            }
        }
    }


    private class ReadThread extends Thread {

        /**
         * Makes one NFC activation attempt with a 2000 ms timeout. Data goes to handler as
         * SHOW_NFC_DATA, and a null result goes as CHECK_NFC_TIMEOUT. An exception is only printed
         * and nothing is sent to handler.
         */
        public void run() {
            byte[] nfcData = null;
            try {
                nfcData = nfc.activate(2000);
                if (nfcData != null) {
                    handler.sendMessage(handler.obtainMessage(SHOW_NFC_DATA, nfcData));
                } else {
                    handler.sendMessage(handler.obtainMessage(CHECK_NFC_TIMEOUT, null));
                }


            } catch (ZenridexException e) {
                e.printStackTrace();
            }
        }
    }


}
