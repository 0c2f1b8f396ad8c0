/*
 * Runs the gate's ticket-check screen. It reads a ticket from one of four sources: a QR scan
 * result, an RF card number, an ID-card number or an NFC tag. Codes are sent to the check server
 * as comma-separated lines through the application's TCP client, on the executor. Server replies
 * arrive as "tcpClientReceiver" broadcasts, and MyBroadcastReceiver turns them into numbered
 * messages for MyHandler, which shows results and records counts. A Start reply must arrive before
 * any ticket can be checked: it fills config134, which every CHECK and UPDATE line carries, and
 * sets isCheck, which both check buttons require. onStop unregisters the receiver and powers the
 * hardware down, and onRestart brings both back.
 */
package com.jx.check;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridavan.android_verify_app.card.RFCardReaderSample;

import com.common.pos.api.util.posutil.PosUtil;
import com.jx.http.WebServiceImpl;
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
import com.zenridex.tps550.api.util.ShellUtils;
import com.zenridex.tps550.api.util.StringUtil;
import com.zenridex.tps550.api.util.SystemUtil;
import com.uuzuche.lib_zxing.activity.CaptureActivity;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import common.CommUtil;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends Activity implements ScanDecoder.ResultCallback{

    /**
     * Set to this activity in onCreate; MyHandler's connection-error toast reads it, so it always
     * holds the most recently created instance.
     */
    public static Context context;//上下文对象

    /**
     * Set to "ID" or "TICKET" by the two check buttons just before a read starts. update() sends
     * it as the second field of the UPDATE line, so it reflects the last button pressed; a card
     * found by the RF reader leaves it unchanged.
     */
    private String CHECK_TYPE = "";
    /**
     * Code of the ticket in flight. It is set from scanner results, from the ID number, or from
     * field 8 of an OPEN/ADMIN reply, and update() sends it back.
     */
    private String qrCode = "";
    private String serviceIP = "";
    /**
     * Cached pool that runs every outgoing TCP send and, in MyHandler case 3, the TcpClient
     * runnable itself, so socket work stays off the main thread.
     */
    ExecutorService exec = Executors.newCachedThreadPool();
    /**
     * Receives the numbered messages that MyBroadcastReceiver builds from server replies; it is
     * created on the main thread with the activity, so its messages are handled there.
     */
    private final MyHandler myHandler = new MyHandler(this);
    /**
     * Read from the application once, when the class is initialised; only MyHandler case 3 uses
     * this copy, while the send helpers read the application's field on every call.
     */
    private static TcpClient tcpClient = MyApplication.getAppContext().tcpClient;
    private Constants.DeviceInfo deviceInfo = new Constants.DeviceInfo();
    private MyBroadcastReceiver myBroadcastReceiver = new MyBroadcastReceiver();
    /**
     * Two server-supplied fields joined by a comma (fields 3 and 2 of the Start reply, in that
     * order). check_ticket and update insert it verbatim, so it adds two fields to each line. It
     * is loaded from ShareCookie in onCreate and saved there each time a Start reply is handled.
     */
    private String config134 = "";
    /**
     * Becomes true only in MyHandler case 6, when a Start reply is handled. It goes false when
     * settings are saved in the settings dialog or when case 9 reports an invalid terminal. While
     * it is false both check buttons refuse to start a read.
     */
    private Boolean isCheck = false;

    /**
     * Command codes put into the "type" extra of the PlayingMusicServices intent; this class sends
     * only PLAT_MUSIC.
     */
    public static final int STOP_MUSIC = 3;//停止
    public static final int PAUSE_MUSIC = 2;//暂停
    public static final int PLAT_MUSIC = 1;//开始

    CountryMap countryMap = CountryMap.getInstance();

    private int power = 1;

    private int isOpen = -1;
    private String deviceSN = null;
    private String deviceVersion = null;
    private Integer servicePort;
    Button getData;

    Bitmap bitmap;
    IdentityMsg info;

    byte[] fringerprint;
    String fringerprintData;
    private byte[] fringerprint_one;
    private byte[] fringerprint_two;

    /**
     * Stays -1 until the background thread in firstInitIDCard finishes opening the module, and a
     * failed serial open leaves it unchanged. While it is -1, GetIDInfoTask returns with no card
     * data and the failure toast appears.
     */
    private int type = -1;//1--usb,0--串口

    Nfc nfc = new Nfc(this);
    Thread readThread;
    /**
     * What codes for handler: SHOW_NFC_DATA carries the bytes returned by nfc.activate, and
     * CHECK_NFC_TIMEOUT is posted when activate returns null.
     */
    private final int SHOW_NFC_DATA = 2;
    private final int CHECK_NFC_TIMEOUT = 1;
    /**
     * Compared against byte 1 of the NFC response to label the card in the toast; any other value
     * shows as "unknow".
     */
    private final byte B_CPU = 0x03;
    private final byte A_CPU = 0x01;
    private final byte A_M1 = 0x02;
    private ScanDecoder mScanDecoder;
    Handler handler = new Handler() {
        // Decodes one NFC activation response on the main thread. Byte 0 selects the layout, 0x42
        // for the type B branch and 0x41 for the type A branch. Any other first byte, or a timeout
        // message, shows nothing.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SHOW_NFC_DATA:
                    byte[] uid_data = (byte[])msg.obj;
                    if(uid_data[0] == 0x42)//443B
                    {
                        // The ATQB length comes from byte 16 and its bytes start at offset 17,
                        // while the 4-byte PUPI is read at the fixed offset 29. For example, a
                        // length of 11 copies bytes 17 to 27, then PUPI is bytes 29 to 32.
                        byte[] atqb = new byte[uid_data[16]];
                        byte[] pupi = new byte[4];

                        System.arraycopy(uid_data, 17, atqb, 0, uid_data[16]);
                        System.arraycopy(uid_data, 29, pupi, 0, 4);
                        String type = "unknow";
                        if(uid_data[1] == B_CPU)
                            type = "CPU";

                        Toast.makeText(MainActivity.this, "数据：" + type+":"+StringUtil.toHexString(atqb) + ":" + StringUtil.toHexString(pupi),
                                Toast.LENGTH_LONG).show();
                    }
                    else if(uid_data[0] == 0x41)//443A
                    {
                        byte[] atqa = new byte[2];
                        byte[] sak = new byte[1];
                        // ATQA is bytes 2 and 3 and SAK is byte 4. The UID length comes from byte
                        // 5, so a 4-byte UID is bytes 6 to 9 and a 7-byte UID is bytes 6 to 12.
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

                        // The toast reads type, ATQA, SAK and UID as hex separated by colons, for
                        // example "M1:0400:08:" followed by the UID hex.
                        Toast.makeText(MainActivity.this, "数据：" + type + ":" + StringUtil.toHexString(atqa) + ":" + StringUtil.toHexString(sak) + ":" + StringUtil.toHexString(uid),
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    Thread thread;
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    new Thread(new Runnable() {
                        public void run() {

                        }
                    }).start();
                    break;
                case 1:
                    new GetIDInfoTask().execute();
                    break;
            }
        }
    };
    /**
     * True while a check result is being saved. Both check buttons then show a wait toast instead
     * of reading. It is cleared by the save-success "msg:" reply in MyBroadcastReceiver, or after
     * the delay in the 1001 result path.
     */
    boolean isUptate = false;


    /**
     * The order of the setup calls matters. initCrad must run before setData registers the
     * receiver, because every ticket-result case in MyHandler dereferences rfCardSample. The Start
     * line goes out only when an address and device id are already stored.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = MainActivity.this;
        //首次添加设备信息
        deviceInfo.DevIP = Settings.Secure.getString(getContentResolver(), "eth_ip");
        serviceIP = "172.16.12.49";
        servicePort = 8001;
        // Restores the last Start-reply fields, so check lines carry them even before this
        // session's Start reply arrives.
        config134 = ShareCookie.getConfig134();
        // Created before any scanner use, so closeScanQR in onRestart and in the 1001 result path
        // always has an instance to destroy.
        mScanDecoder = new ScanDecoder(this);
        try {
            //第一步：登陆二维码解码服务
            DeviceService.login(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        initView();
        // Creates rfCardSample and starts the first card search; everything else that touches the
        // RF reader assumes this has run.
        initCrad();
        setData();


        // This button does double duty: clicking it only plays a sound, while GetIDInfoTask
        // disables it during a read and writes "name:number" on it afterwards.
        getData = (Button)findViewById(R.id.btn_id);
        getData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playingmusic(PLAT_MUSIC,"免费区间车票.avi");
            }
        });
        initNFC();

        // Returns at once: module power-up, the two-second wait and the open all happen on a
        // background thread, so type is still -1 for at least that long.
        firstInitIDCard();
        // Both the application's service IP and device id must be non-empty. Otherwise setData has
        // already opened the settings dialog, and the Start line is sent from its callback
        // instead.
        if(!MyApplication.getAppContext().serviceIP.equals("") && !MyApplication.getAppContext().device.equals("")) {
            MyApplication.getAppContext().startService(true);
            try {
                // Blocks the main thread for one second between startService and queueing the
                // Start line.
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            start();
        } else {
            Toast.makeText(this,"你还未设置地址，请设置",Toast.LENGTH_SHORT).show();
        }
    }

    private void updateVesion() {
        WebServiceImpl webService = new WebServiceImpl();
        webService.update(PackageUtils.getVersionName(MainActivity.this), new org.xutils.common.Callback.CacheCallback<String>() {
            @Override
            public boolean onCache(String result) {
                return false;
            }

            @Override
            public void onSuccess(String result) {

                try {
                    Log.e("result",result);
                    JSONObject json = new JSONObject(result);
                    String version = PackageUtils.getVersionName(MainActivity.this);
                    if(!json.getString("VersionCode").equals(version)) {
                        UpdateDialog updateDialog = new UpdateDialog(json.getString("DownPath"),MainActivity.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Opens the NFC reader and then starts one ReadThread. If open throws, no thread starts and no
     * NFC read happens until initNFC runs again.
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

    private void initIDCard() {
        // Each call starts a new GetIDInfoTask; only the ID button calls this.
        new GetIDInfoTask().execute();
    }

    /**
     * Runs on a plain thread because it sleeps two seconds after powering the module on. The
     * device model selects the power call, with the generic ID-card power call as the fallback.
     * Afterwards a matching USB reader is opened over USB (type 1); otherwise the serial port
     * /dev/ttyS0 is opened at 115200 baud (type 0). onRestart calls this again after onStop
     * powered the module down.
     */
    private void firstInitIDCard() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                if(Build.MODEL.contains("TPS350")){
                    PosUtil.setFingerPrintPower(1);
                }else if(Build.MODEL.contains("TPS616")){
                    ShellUtils.execCommand("echo 3 >/sys/class/telpoio/power_status", true);
                }else if (android.os.Build.MODEL.contains("TPS520A")) {
                    FingerPrint.fingerPrintPower(1);
                }else{
                    PosUtil.setIdCardPower(1);
                }

                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                // Prefers USB whenever isUsb finds one of its known readers attached; the serial
                // port is only the fallback.
                if(isUsb()){
                    isOpen = IdCard.open(1, MainActivity.this);
                    type = 1;
                    Log.i("isOpen", isOpen + "------连接成功-----");
                }else {
                    try {
                        // The return value of the serial open is not kept, and success is inferred
                        // from the absence of an exception.
                        IdCard.open(115200, "/dev/ttyS0");
                        type = 0;
                    } catch (ZenridexException e) {
                        Log.e("isOpen", "------连接失败-----");
                        e.printStackTrace();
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
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private LinearLayout ivCheck;
    private ImageView ivID;
    private ImageView ivSetting;
    private TextView tvTodayNum;
    private TextView tvTodayClear;

    private void initView() {
        ivCheck = (LinearLayout) findViewById(R.id.ll_check);
        ivID = (ImageView) findViewById(R.id.iv_id);
        ivSetting = (ImageView) findViewById(R.id.iv_setting);
        ivID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both check buttons apply the same three gates in order: an address and device id
                // are configured, no save is in progress (isUptate), and a Start reply has been
                // received (isCheck).
                if(!MyApplication.getAppContext().serviceIP.equals("") && !MyApplication.getAppContext().device.equals(""))
                {
                    if(isUptate) {
                        Toast.makeText(MainActivity.this, "过闸数据正在保存请等待..", Toast.LENGTH_SHORT).show();
                    } else {
                        if(!isCheck) {
                            Toast.makeText(MainActivity.this, "终端或检票IP无效", Toast.LENGTH_SHORT).show();
                        } else {
                            // Set before the read so that a later UPDATE line reports "ID" as its
                            // check type.
                            CHECK_TYPE = "ID";
                            initIDCard();
                        }
                    }

                } else {
                    Toast.makeText(MainActivity.this,"你还未设置地址，请设置",Toast.LENGTH_SHORT).show();
                }
            }
        });
        ivCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!MyApplication.getAppContext().serviceIP.equals("") && !MyApplication.getAppContext().device.equals(""))
                {
                    if(isUptate) {
                        Toast.makeText(MainActivity.this, "过闸数据正在保存请等待..", Toast.LENGTH_SHORT).show();
                    } else {
                        if(!isCheck) {
                            Toast.makeText(MainActivity.this, "终端或检票IP无效", Toast.LENGTH_SHORT).show();
                        } else {
                            CHECK_TYPE = "TICKET";
                            //计算模块开启二维码扫描
                            String manufacturer = Build.MANUFACTURER;
                            String model = Build.MODEL;
                            // One specific manufacturer and model pair opens TextActivity with
                            // request code 0; every other device opens the ZXing CaptureActivity
                            // with 1212. onActivityResult handles each code, and notice() uses the
                            // same rule.
                            if (manufacturer.equals("LANDI") && model.equals("APOS A8")) {
                                startActivityForResult(new Intent(MainActivity.this, TextActivity.class), 0);
                            } else {
                                Intent intent = new Intent(MainActivity.this,CaptureActivity.class);
                                startActivityForResult(intent,1212);
                            }
                        }
                    }

                } else {
                    Toast.makeText(MainActivity.this,"你还未设置地址，请设置",Toast.LENGTH_SHORT).show();
                }
            }
        });
        ivSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The port suffix is left off when the stored port is 0, so the dialog shows
                // "host:8001", or just "host" when no port is set.
                String port = MyApplication.getAppContext().servicePort == 0 ? "" : ":" + MyApplication.getAppContext().servicePort;
                SettingDialog settingDialog = new SettingDialog(MyApplication.getAppContext().serviceIP + port,
                        MainActivity.this, new SettingDialog.onHttpCallBack() {
                    @Override
                    public void onClick(final String value,final String device ,final String voice,boolean check) {
                        try {
                            // Cleared first so both check buttons stay blocked until the server
                            // answers the Start line sent below.
                            isCheck = false;
                            MyApplication.getAppContext().device = device;
                            MyApplication.getAppContext().voice = voice;
                            ShareCookie.saveDevice(device);
                            ShareCookie.saveVoice(voice);
                            if (value.contains(":")) {
                                // Splits on the colon: "host:8001" gives host "host" and port
                                // 8001. A non-numeric port makes Integer.valueOf throw into the
                                // catch, which shows the format toast after host and port fields
                                // may already be partly updated. With more than one colon, only
                                // the first two parts are used.
                                String[] str = value.split("\\:");
                                MyApplication.getAppContext().serviceIP = str[0];
                                MyApplication.getAppContext().servicePort = Integer.valueOf(str[1]);
                                ShareCookie.saveIp(str[0]);
                                ShareCookie.savePort(str[1]);
                                // With an empty device id the address is still saved, but no
                                // service start or Start line is sent.
                                if (device.equals("")) {
                                    Toast.makeText(MainActivity.this, "终端地址未配置", Toast.LENGTH_SHORT).show();
                                } else {
                                    // Same sequence as in onCreate: start the service, block one
                                    // second, then queue the Start line whose reply re-enables
                                    // checking.
                                    MyApplication.getAppContext().startService(true);
                                    Thread.sleep(1000);
                                    start();
                                }
                            } else {
                                Toast.makeText(MainActivity.this, "检票地址格式不正确请重新设置", Toast.LENGTH_SHORT).show();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(MainActivity.this, "检票地址格式不正确请重新设置", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onCancle() {

                    }
                });
            }
        });

        tvTodayNum = (TextView)findViewById(R.id.tv_today_num);
        tvTodayClear = (TextView)findViewById(R.id.tv_today_clear);
        // The counter lives in ShareCookie, so it survives restarts. MyHandler case 2 adds each
        // confirmed head-count, and this dialog resets it to 0.
        tvTodayNum.setText(""+ShareCookie.getTodayNum());
        tvTodayClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new NoticeDialog("是否清除今日入园人数？",MainActivity.this,new NoticeDialog.onHttpCallBack() {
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
     * Does nothing while the voice setting is empty. Otherwise it passes the command code and
     * sound name to PlayingMusicServices as intent extras.
     */
    private void playingmusic(int type,String sound) {
        if(!MyApplication.getAppContext().voice.equals("")) {
            Intent intent = new Intent(MainActivity.this, PlayingMusicServices.class);
            intent.putExtra("type", type);
            intent.putExtra("sound", sound);
            startService(intent);
        }
    }

    private void initCrad() {
        // The reader calls displayRFCardInfo with a card string or "error", and calls
        // onDeviceServiceCrash when its service fails. All three paths end in threadStart, which
        // resumes searching after a second.
        rfCardSample = new RFCardReaderSample(this) {
            @Override
            protected void displayRFCardInfo(String str) {
                // Search stops first so that no second card is reported while this one is
                // processed.
                rfCardSample.stopSearch();
                if (str.equals("error")) {
                    Toast.makeText(MainActivity.this, "读卡错误，请重试", Toast.LENGTH_SHORT).show();
                    threadStart();
                }else{
                    //读取到物理卡号
                    String cardID = CommUtil.changeICCode(str);
                    // The converted card code is parsed as hex and rewritten in decimal. For
                    // example, hex "BC614E" becomes "12345678", and the loop pads it to
                    // "0012345678". A number already 10 or more digits long runs the loop zero
                    // times and is sent unchanged.
                    String Card_ID=new BigInteger(cardID, 16).toString();
                    if (Card_ID.length() != 10) {
                        int size = Card_ID.length();
                        for (int i = 0; i < (10-size); i++) {
                            Card_ID = "0" + Card_ID;
                        }
                    }
                    check_ticket(Card_ID, "IC");
                    threadStart();
                }
            }

            @Override
            protected void onDeviceServiceCrash() {
                threadStart();
            }
        };
        rfCardSample.searchCard();
    }

    /**
     * One ID-card read. onPreExecute clears the previous person's fields and shows a
     * non-cancellable dialog. doInBackground reads the card and decodes its photo. onPostExecute
     * sends the ID number as an "IC" check.
     */
    private class GetIDInfoTask extends AsyncTask<Void, Integer, ZenridexException> {
        ProgressDialog dialog;
        int find2;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabled here and re-enabled in onPostExecute, so the button cannot be used while a
            // read is running.
            getData.setEnabled(false);
            dialog = new ProgressDialog(MainActivity.this);
            dialog.setTitle("操作中");
            dialog.setMessage("连接读卡器...");
            dialog.setCancelable(false);
            dialog.show();
            // Cleared on the main thread before the read, so a failed read cannot leave the
            // previous card's data for onPostExecute to send.
            info = null;
            bitmap = null;
            fringerprintData = "";
            fringerprint = null;
            deviceSN = null;

        }

        @Override
        protected ZenridexException doInBackground(Void... arg0) {
            ZenridexException result = null;
            Log.i("type----------------->",type+"------type-----");
            IdCard idCard;
            try {
                // Chooses the USB or serial constructor from the transport that firstInitIDCard
                // opened. While type is still -1 it returns null with info null, which
                // onPostExecute reports as a failed read.
                if(type == 1){
                    idCard = new IdCard(MainActivity.this);
                }else if(type == 0){
                    idCard = new IdCard();
                    Long time = System.currentTimeMillis();
                    Log.e("time0-------->",""+time);
                }else{
                    return null;
                }

                // Waits up to 4000 ms for a card. A null result skips the photo steps and ends as
                // a failed read.
                info = idCard.checkIdCardOverseas(4000);

                if (info != null) {
                    image = idCard.getIdCardImageOverseas(info);

                    // Photo size rule: a card of type "I" on devices other than the two excluded
                    // device types must give exactly 1024 bytes. Every other case accepts 1024 or
                    // 2048 bytes. A wrong size returns an exception, so onPostExecute shows
                    // failure even though info was filled.
                    if(SystemUtil.getDeviceType() != StringUtil.DeviceModelEnum.TPS900.ordinal() &&
                            SystemUtil.getDeviceType() != StringUtil.DeviceModelEnum.TPS900MB.ordinal() &&
                            "I".equals(info.getCard_type())){
                        if (image.length != 1024) {
                            return  new ZenridexException();
                        }
                    }else{
                        Log.d("idcard demo", "image.length:"+image.length);
                        if (image.length != 2048 && image.length != 1024) {
                            return  new ZenridexException();
                        }
                    }
                    bitmap = idCard.decodeIdCardImageOverseas(image);
                }


            } catch (ZenridexException e) {
                e.printStackTrace();
                result = e;
            }

            // A null result counts as success only when info is also non-null; onPostExecute
            // checks both.
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if(values[0]==1){
                dialog.setMessage("串口/USB读取身份证");
            }

        }

        @Override
        protected void onPostExecute(ZenridexException result) {

            super.onPostExecute(result);
            try {
                // The dialog is dismissed and the button re-enabled before anything else, so both
                // happen whether the read worked or not.
                dialog.dismiss();
                getData.setEnabled(true);
                if (result == null && info != null) {
                    Toast.makeText(MainActivity.this, "身份证模块连接成功", Toast.LENGTH_LONG).show();
                    if(SystemUtil.getDeviceType() != StringUtil.DeviceModelEnum.TPS900.ordinal() &&
                            SystemUtil.getDeviceType() != StringUtil.DeviceModelEnum.TPS900MB.ordinal() &&
                            "I".equals(info.getCard_type())){
                    }

                    getData.setText("");
                    getData.setText(info.getName() + ":" + info.getNo());
                    // The ID number becomes the ticket code and is sent with type "IC", the same
                    // type that RF card reads use.
                    qrCode = info.getNo();

                    check_ticket(qrCode, "IC");
                } else {
                    Toast.makeText(MainActivity.this, "身份证模块读取失败，请重试", Toast.LENGTH_LONG).show();
                }
            }catch (Exception e){
                e.printStackTrace();
                Toast.makeText(MainActivity.this, "身份证抛出异常", Toast.LENGTH_LONG).show();
            }

        }


    }

    /**
     * Opens the settings dialog only when the host or device id is empty. Its callback mirrors the
     * one in initView, except that it does not reset isCheck.
     */
    private void setData() {
        if(MyApplication.getAppContext().serviceIP.equals("") || MyApplication.getAppContext().device.equals("")) {
            Toast.makeText(this,"你还未设置地址，请设置",Toast.LENGTH_SHORT).show();
            new SettingDialog("",this, new SettingDialog.onHttpCallBack() {
                @Override
                public void onClick(String value,String device, String voice,boolean check) {
                    try {
                        MyApplication.getAppContext().device = device;
                        MyApplication.getAppContext().voice = voice;
                        ShareCookie.saveDevice(device);
                        ShareCookie.saveVoice(voice);
                        if (value.contains(":")) {
                            String[] str = value.split("\\:");
                            MyApplication.getAppContext().serviceIP = str[0];
                            MyApplication.getAppContext().servicePort = Integer.valueOf(str[1]);
                            ShareCookie.saveIp(str[0]);
                            ShareCookie.savePort(str[1]);
                            if (device.equals("")) {
                                Toast.makeText(MainActivity.this, "终端地址未配置", Toast.LENGTH_SHORT).show();
                            } else {
                                MyApplication.getAppContext().startService(true);
                                Thread.sleep(1000);
                                start();
                            }
                        } else {
                            Toast.makeText(MainActivity.this, "格式不正确请重新设置", Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(MainActivity.this, "格式不正确请重新设置", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onCancle() {

                }
            });
        }
        // The receiver is registered every time setData runs, including each onRestart; onStop
        // unregisters it.
        IntentFilter intentFilter = new IntentFilter("tcpClientReceiver");
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps
        // cannot reach it; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(myBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(myBroadcastReceiver, intentFilter);
        }
    }

    /**
     * Turns server reply codes into UI on the main thread. Case 2 asks for a head-count, cases 4,
     * 5, 7 and 8 show results, case 6 stores the Start fields, and case 9 reports an invalid
     * terminal. It reaches the activity through the enclosing instance.
     */
    private class MyHandler extends Handler {
        private WeakReference<MainActivity> mActivity;
        MyHandler(MainActivity mainActivity) {
            mActivity = new WeakReference<>(mainActivity);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    Toast.makeText(MainActivity.context, "连接异常", Toast.LENGTH_SHORT).show();
                    break;
                case 2: {
                    // Each ticket-result case stops the RF search. The cancel button of notice's
                    // dialog restarts it.
                    rfCardSample.stopSearch();
                    Log.i("return_msg", msg.obj.toString());
                    String str = msg.obj.toString();
                    try {
                        // The reply is comma-separated: field 5 is the check text, 6 the
                        // admissible count, 8 the ticket code, 10 the expiry date and 12 the sound
                        // name. A reply with fewer than 11 fields throws here and is only logged,
                        // so no dialog appears.
                        final String[] value = str.split(",");
                        String content = "检票信息：" + value[5] + "\n可入人数：" + value[6]
                                + "\n有效期至：" + value[10] + "\n门票编码：" + value[8];
                        // Replaces whatever was scanned with the server's ticket code, which
                        // update() sends back.
                        qrCode = value[8];
                        new CheckNumberDialog(Integer.valueOf(str.split(",")[6]), content, MainActivity.this,
                                new CheckNumberDialog.onHttpCallBack() {
                            @Override
                            public void onClick(String number) {
                                // Confirming sends UPDATE with the chosen number, then adds it to
                                // the stored daily total. For example, a total of 40 and a choice
                                // of 3 stores and shows 43.
                                update(qrCode, number);
                                ShareCookie.saveTodayNum(ShareCookie.getTodayNum() + Integer.valueOf(number));
                                tvTodayNum.setText("" + ShareCookie.getTodayNum());
                                notice("已检票" + number + "人");
                                playingmusic(PLAT_MUSIC, value[12]);
                            }

                            @Override
                            public void onCancle() {

                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 3: {
                    // When the client reports a connection, it sends a "Test,,," probe and
                    // resubmits the client to the pool only if that send returns false. Without a
                    // connection it resubmits the client directly.
                    if (TcpClient.isServiceConnect) {
                        boolean bool = tcpClient.send("Test,,,");
                        if (!bool) {
                            exec.execute(tcpClient);
                        }
                        break;
                    }
                    exec.execute(tcpClient);
                    break;
                }
                case 4:
                    rfCardSample.stopSearch();
                    notice("使用中");
                    playingmusic(PLAT_MUSIC, "使用中");
                    break;
                case 5: {
                    rfCardSample.stopSearch();
                    // MyBroadcastReceiver forwards an Error reply only after reading its field 5,
                    // so field 4 always exists here.
                    String reason = msg.obj.toString();
                    notice(reason.split(",")[4]);
                    playingmusic(PLAT_MUSIC, "无效票");
                    break;
                }
                case 6: {
                    String value = msg.obj.toString().trim();
                    // Stores fields 3 and 2 in swapped order: a reply "Start,x,A,B" gives
                    // config134 "B,A". Only this case turns isCheck on.
                    config134 = value.split(",")[3] + "," + value.split(",")[2];
                    ShareCookie.saveConfig134(config134);
                    isCheck = true;
                    break;
                }
                case 7:
                    rfCardSample.stopSearch();
                    notice("验票通过");
                    break;
                case 8:
                    rfCardSample.stopSearch();
                    notice("此票已作废");
                    break;
                case 9: {
                    // Besides showing the dialog, it turns isCheck off, which blocks both check
                    // buttons until a later Start reply.
                    new NoticeDialog("终端IP无效", MainActivity.this, new NoticeDialog.onHttpCallBack() {
                        @Override
                        public void onClick() {

                        }

                        @Override
                        public void onCancle() {

                        }
                    });
                    isCheck = false;
                    break;
                }
                default:
                    break;
            }
        }
    }


    /**
     * Confirming opens the scanner again for the next ticket, using the same device rule as the
     * check button. Cancelling restarts the RF card search instead.
     */
    private void notice(final String content) {
        NoticeDialog noticeDialog = new NoticeDialog(content,this,new NoticeDialog.onHttpCallBack() {
            @Override
            public void onClick() {
                String manufacturer = Build.MANUFACTURER;
                String model = Build.MODEL;
                if (manufacturer.equals("LANDI") && model.equals("APOS A8")) {
                    startActivityForResult(new Intent(MainActivity.this, TextActivity.class), 0);
                } else {
                    Intent intent = new Intent(MainActivity.this,CaptureActivity.class);
                    startActivityForResult(intent,1212);
                }
            }

            @Override
            public void onCancle() {
                rfCardSample.searchCard();
            }
        });
    }


    private void check_ticket(String Qrcode, String type) {
        // Line format is CHECK,type,config134,code,IN,device,0,END. For example, config134 "B,A",
        // type "TICKET" and device "D1" give "CHECK,TICKET,B,A,<code>,IN,D1,0,END". An empty
        // config134 leaves one empty field in place of two.
        final String checkInfo1 = "CHECK" + "," + type + "," + config134 + "," + Qrcode + "," + "IN" + "," + ShareCookie.getDevice() + "," + "0" + "," + "END";
        // The send runs on the pool, so this method returns before anything goes out, and a send
        // failure is only logged.
        exec.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MyApplication.getAppContext().tcpClient.send(checkInfo1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void update(String number,String num) {
        // Same layout as the CHECK line, but the device field is left empty and the head-count
        // replaces the 0. For example, "UPDATE,TICKET,B,A,<code>,IN,,3,END".
        final String checkInfo1 = "UPDATE" + "," + CHECK_TYPE + "," + config134 + "," + number + "," + "IN" + "," + "" + "," + num + "," + "END";
        exec.execute(new Runnable() {
            @Override
            public void run() {
                MyApplication.getAppContext().tcpClient.send(checkInfo1);
            }
        });
    }

    public void start() {
        // Announces this terminal as "Start,13,<device>,end". The server's reply to it is handled
        // in MyHandler case 6, which sets config134 and isCheck.
        final String start = "Start" + "," + "13" + "," + ShareCookie.getDevice() + "," + "end";
        exec.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MyApplication.getAppContext().tcpClient.send(start);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Request code 0 comes from TextActivity and 1212 from the ZXing scanner; both paths send the
     * decoded text as a "TICKET" check.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            //计算模块二维码开启的返回值
            case 0:
                // Backing out of TextActivity returns no data and checks nothing.
                if (data != null) {
                    qrCode = data.getStringExtra("number");
                    check_ticket(qrCode, "TICKET");
                }
                break;
            //计算模块二维验票成功后的返回值
            case 1001:
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (resultCode == RESULT_OK) {
                    closeScanQR();
                    isUptate = true;
                    check_ticket(qrCode,"TICKET");
                    try {
                        Thread.sleep(5000);
                        isUptate = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                rfCardSample.searchCard(); // 重新开启IC卡检测
                break;
            //算码模块二维验票开启后的回调值
            case 1212:
                if (data!= null) {
                    Bundle bundle = data.getExtras();
                    if(bundle!=null){
                        // The scanner reports the outcome through RESULT_TYPE in the extras. On
                        // success the decoded string is sent; on failure only a toast appears. Any
                        // other type, null extras or a null intent does nothing.
                        if(bundle.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_SUCCESS){
                            String result=bundle.getString(CodeUtils.RESULT_STRING);
                            qrCode=result;
                            check_ticket(qrCode, "TICKET");

                        }else if(bundle.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_FAILED){
                            //显示解析失败
                            Toast.makeText(this, "解析二维码失败", Toast.LENGTH_LONG).show();
                        }

                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only records the decoded text; nothing is sent until a result path calls check_ticket.
     */
    @Override
    public void onResult(String s) {
        //二维码扫描结果返回
        qrCode  = s;
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onTimeout() {

    }

    public void closeScanQR(){
        //关闭二维码扫描
        mScanDecoder.Destroy();
    }

    /**
     * Logs into the device service again, then waits one second on a new thread before restarting
     * the RF search, so the caller is not blocked. Each call creates a new thread and overwrites
     * the thread field.
     */
    private void threadStart() {
        try {
            //登陆二维码解码服务
            DeviceService.login(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        thread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Thread.sleep(1000);
                    if (rfCardSample != null) {
                        rfCardSample.searchCard();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    public void openScanQR() {
        int cameraID = 0;
        int ret = 0;
        if(cameraID == 0)
            cameraID = 0;
        else
            cameraID = 1;

        // Decoding starts only when Create returns 0; each decoded result then arrives through
        // onResult.
        ret = mScanDecoder.Create(cameraID, this);

        if(ret == 0) {
            Map<String, String> par = new HashMap<>();
            mScanDecoder.startScanDecode(this,par);
        }
    }

    @Override
    protected void onRestart() {
        // Mirrors onStop in reverse: it logs in to the device service again and destroys any
        // scanner instance left open.
        super.onRestart();

        try {
            DeviceService.login(this);
            closeScanQR();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The card search and the ID module are restarted here, since onStop stopped them and
        // powered the module down.
        rfCardSample.searchCard();
        firstInitIDCard();

        // Registers the receiver again, balancing the unregister in onStop. It also reopens the
        // settings dialog if the address was cleared.
        setData();
        if(!MyApplication.getAppContext().serviceIP.equals("") && !MyApplication.getAppContext().device.equals("")) {

            // Passes false here, where onCreate and the settings callbacks pass true, then blocks
            // one second and queues the Start line again.
            MyApplication.getAppContext().startService(false);
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            start();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the scanner, the RF search, the device service and the ID module, then powers
        // the module off by device model. All steps share one try, so a failure skips the steps
        // after it.
        super.onDestroy();
        try {
            closeScanQR();
            rfCardSample.stopSearch();
            DeviceService.logout();
            IdCard.close();
            if(Build.MODEL.contains("TPS350")){
                PosUtil.setFingerPrintPower(0);
            }else if(Build.MODEL.contains("TPS616")){
                ShellUtils.execCommand("echo 4 > /sys/class/telpoio/power_status", false);
            }else{
                PosUtil.setIdCardPower(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        // Stops the RF search and powers the ID module down with the same model branches as
        // firstInitIDCard, using 0 or the off command. onRestart reopens all of it.
        super.onStop();
        try {
            // setData registers the receiver again on onRestart
            unregisterReceiver(myBroadcastReceiver);
            rfCardSample.stopSearch();
            DeviceService.logout();
            IdCard.close();
            if(Build.MODEL.contains("TPS350")){
                PosUtil.setFingerPrintPower(0);
            }else if(Build.MODEL.contains("TPS616")){
                ShellUtils.execCommand("echo 4 > /sys/class/telpoio/power_status", false);
            }else if (Build.MODEL.contains("TPS520A")) {
                FingerPrint.fingerPrintPower(0);
            }else{
                PosUtil.setIdCardPower(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Classifies replies by substring, in a fixed order where earlier tests win. OPEN or ADMIN
     * goes to case 2. "msg:" only clears isUptate on the save-success text. Error goes to case 4
     * when it says in use, otherwise case 5. Start goes to case 6, and the invalid-terminal text
     * to case 9. For example, an Error reply that also contains OPEN goes to case 2.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Message message;
            String mAction = intent.getAction();
            switch (mAction) {
                case "tcpClientReceiver":
                    // A missing extra gives null, and the contains call then throws into the outer
                    // catch, so the broadcast is ignored.
                    String msg = intent.getStringExtra("tcpClientReceiver");
                    try {
                        if(msg.contains("OPEN") || msg.contains("ADMIN")) {
                            message = Message.obtain();
                            message.what = 2;
                            message.obj = msg;
                            myHandler.sendMessage(message);
                        } else if (msg.contains("msg:")){
                            if(msg.contains("过闸数据保存成功")) {
                                isUptate = false;
                            }
                            return;
                        } else if(msg.contains("Error")){
                            try {
                                // Reading field 5 makes an Error reply with fewer than six fields
                                // throw here, so it is dropped before any message is sent.
                                String strRead = msg.split(",")[5];
                                if(msg.contains("使用中")) {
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
                        } else if(msg.contains("Start")) {
                            message = Message.obtain();
                            message.what = 6;
                            message.obj = msg;
                            myHandler.sendMessage(message);
                        } else if(msg.contains("终端IP无效")) {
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

    /**
     * Raw photo bytes from the last ID read; doInBackground checks their length before decoding
     * them into bitmap.
     */
    byte[] image;
    private String getFringerInfo(byte[] fp) {
        String fringerInfo = "";
        if (fp == null || fp.length != 1024 || fp[0] != 'C') {
            fringerInfo = getString(R.string.idcard_wdqhbhzw);
            return fringerInfo;
        }
        fringerInfo += GetFingerName(fp[5]);
        if (fp[4] == 1) {
            fringerInfo += " " + getString(R.string.idcard_zwzl)
                    + String.valueOf(fp[6]);
        } else {
            fringerInfo += GetFingerStatus(fp[4]);
        }
        fringerInfo += "  ";
        if (fp[512] != 'C') {
            return fringerInfo;
        }
        fringerInfo += GetFingerName(fp[517]);
        if (fp[516] == 1) {
            fringerInfo += " " + getString(R.string.idcard_zwzl)
                    + String.valueOf(fp[518]);
        } else {
            fringerInfo += GetFingerStatus(fp[516]);
        }
        return fringerInfo;
    }

    UsbManager mUsbManager;

    /**
     * 检测USB身份证设备
     */
    private boolean isUsb() {
        // Scans the attached USB devices for any of three vendor and product id pairs and stops at
        // the first match. With no devices attached it returns false, so firstInitIDCard uses the
        // serial port.
        mUsbManager = (UsbManager) getSystemService(USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Collection<UsbDevice> usbDevices = deviceList.values();
        Iterator<UsbDevice> iterator = usbDevices.iterator();
        boolean returnFlag = false;
        while (iterator.hasNext()) {
            UsbDevice usbDevice = iterator.next();
            int productId = usbDevice.getProductId();
            int vendorId = usbDevice.getVendorId();
            Log.i("usbDevice------------>", vendorId + "");
            Log.i("usbDevice------------>", productId + "");
            if (productId == 0xc35A && vendorId == 0x0400 ||
                    productId == 0x5750 && vendorId == 0x0483 ||
                    productId == 0x028a && vendorId == 0x28e9) {
                returnFlag = true;
                break;
            }
        }
        return returnFlag;
    }

    /**
     * 设置指纹名称
     */
    private String GetFingerName(int FingerPos) {
        String FingerName;
        switch (FingerPos) {
            case 11:
                FingerName = getString(R.string.idcard_ysmz);
                break;
            case 12:
                FingerName = getString(R.string.idcard_yssz);
                break;
            case 13:
                FingerName = getString(R.string.idcard_yszz);
                break;
            case 14:
                FingerName = getString(R.string.idcard_yshz);
                break;
            case 15:
                FingerName = getString(R.string.idcard_ysxz);
                break;
            case 16:
                FingerName = getString(R.string.idcard_zsmz);
                break;
            case 17:
                FingerName = getString(R.string.idcard_zssz);
                break;
            case 18:
                FingerName = getString(R.string.idcard_zszz);
                break;
            case 19:
                FingerName = getString(R.string.idcard_zshz);
                break;
            case 20:
                FingerName = getString(R.string.idcard_zsxz);
                break;
            case 97:
                FingerName = getString(R.string.idcard_ysbqdzw);
                break;
            case 98:
                FingerName = getString(R.string.idcard_zsbqdzw);
                break;
            case 99:
                FingerName = getString(R.string.idcard_qtbqdzw);
                break;
            default:
                FingerName = getString(R.string.idcard_zwwz);
                break;
        }
        return FingerName;
    }

    /**
     * 设置指纹状态
     */
    private String GetFingerStatus(int FingerPos) {
        String FingerStatus;
        switch (FingerPos) {
            case 0:
                FingerStatus = getString(R.string.idcard_zcztwz);
                break;
            case 1:
                FingerStatus = getString(R.string.idcard_zccg);
                break;
            case 2:
                FingerStatus = getString(R.string.idcard_zcsb);
                break;
            case 3:
                FingerStatus = getString(R.string.idcard_wzc);
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                FingerStatus = getString(R.string.idcard_zcztwz);
                break;
            case 9:
                FingerStatus = getString(R.string.idcard_zcztwz);
                break;
            default:
                FingerStatus = getString(R.string.idcard_zcztwz);
                break;
        }
        return FingerStatus;
    }

    class Readloop extends Thread {
        @Override
        public void run() {
            IdCard idCard;
            while (true) {

                int find;
                if (type == 1) {
                    idCard = new IdCard(MainActivity.this);
                    find = IdCard.usb_idcard_find();
                }else{
                    idCard = new IdCard();
                    Long time = System.currentTimeMillis();
                    Log.e("time0-------->",""+time);
                    find = idCard.serial_idcard_find("/dev/ttyS0", 115200);
                }

                if (find == 0) {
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

    /**
     * Created in initCrad during onCreate. MyHandler, notice and the lifecycle methods call it
     * without a null check; only threadStart checks for null.
     */
    private RFCardReaderSample rfCardSample;//读卡类

    /**
     * NFC
     */
    private class ReadThread extends Thread {
        byte[] nfcData = null;
        /**
         * Makes a single activation attempt with a 10000 ms timeout and posts either the response
         * bytes or a timeout message to handler. It does not loop, so each initNFC call reads at
         * most one tag; an exception is only logged.
         */
        public void run() {
            try {
                nfcData = nfc.activate(10000);
                if(nfcData != null)
                    handler.sendMessage(handler.obtainMessage(SHOW_NFC_DATA, nfcData));
                else
                    handler.sendMessage(handler.obtainMessage(CHECK_NFC_TIMEOUT, null));
            } catch (ZenridexException e) {
                e.printStackTrace();
            }
        }
    }
}
