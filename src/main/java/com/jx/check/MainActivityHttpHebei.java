/*
 * Runs the main ticket-checking screen of a gate terminal. It takes a code from the camera
 * scanner, an IC card or an ID card, sends it to the check service through WebServiceImpl, and
 * turns a successful reply into a comma-separated OPEN record. MyHandler receives that record and
 * either opens CheckInfoActivity (what 2) or shows a head-count dialog whose choice is posted back
 * through update (what 3); error replies become notice dialogs that reopen the scanner or resume
 * card search. The fields qrCode, check_result and CheckType carry state from the check request
 * through the handler to the confirmation call. The card and ID readers are powered and opened on
 * resume and shut down on stop or destroy, so every reader call depends on that lifecycle order.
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
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pridavan.android_verify_app.card.RFCardReaderSample;

import com.common.pos.api.util.posutil.PosUtil;
import com.jx.bean.SiteBean;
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
import com.zenridex.tps550.api.idcard.IdCard;
import com.zenridex.tps550.api.idcard.IdentityMsg;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * Implements ScanDecoder.ResultCallback so a hardware decoder can hand decoded text to onResult;
 * only the text is kept, and the cancel and timeout callbacks do nothing.
 */
public class MainActivityHttpHebei extends Activity implements ScanDecoder.ResultCallback{
    public static Context context;
    private String CHECK_TYPE = "";//类型,TICKET
    private String qrCode = "";
    private String serviceIP = "";
    /**
     * Taken from the application object when the class loads, so every instance of this screen
     * shares the same TCP client.
     */
    private static TcpClient tcpClient = MyApplication.getAppContext().tcpClient;
    ExecutorService exec = Executors.newCachedThreadPool();
    /**
     * Receives every check outcome as a Message; the what code picks the UI reaction in
     * MyHandler.handleMessage.
     */
    private final MyHandler myHandler = new MyHandler(this);
    private Constants.DeviceInfo deviceInfo = new Constants.DeviceInfo();
    private MyBroadcastReceiver myBroadcastReceiver = new MyBroadcastReceiver();
    private TextView tvCurBanben;
    private String config134 = "";
    /**
     * Re-entry guard for the check button: the click handler raises it to 1 on entry and puts it
     * back to 0 on every branch, and GetIDInfoTask also clears it when an ID read starts.
     */
    private int check_bingfa = 0;
    private RadioButton rbIndex,rbMine;
    private RadioGroup radioGroup;
    private LinearLayout llIndex, llMine;
    private TextView tvsitename,tvCurNum,tvAllNum;
    /**
     * Holds the raw data object of the last successful check reply as JSON text; update parses it
     * again to read inreturn and sends it back with the in-park request. It is emptied at the
     * start of each check, so after a failed check it stays empty.
     */
    private String check_result ="";
    private ProgressDialog progressDialog;
    private TextView tvTodayNum,tvTodayClear;
    private RFCardReaderSample rfCardSample;
    private LinearLayout  llCheck, llTianbao;
    private ImageView ivSetting,ivID;
    /**
     * Only code 1 does work here: it starts an ID-card read on a background task.
     */
    Handler mHandler = new Handler(){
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
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_hebei);
        // Created before initView2 because initView2 calls CheckNumber, which shows this dialog at
        // once.
        progressDialog = new ProgressDialog(this);
        // The camera permission is needed by the scanner activity that the check button opens.
        requestPermisson();
        SpFile.putString("appID","YOUR_WECHAT_APP_ID");
        initView();
        initView2();
        // Starts the IC card search right away; it keeps running until a card is read, a handler
        // case pauses it or the activity stops.
        initCrad();
        // Prompts for the server and terminal address when either one is still empty.
        setData();
        allowUnKnowSrc(this);
    }
    /**
     * Wires the second tab: site name, check counts, site switching, logout and the update check.
     * The index tab is shown first, and choosing the mine tab fetches the counts again from the
     * server.
     */
    private void initView2() {
        llIndex = (LinearLayout) findViewById(R.id.ll_index);
        llMine = (LinearLayout) findViewById(R.id.ll_mine);
        rbIndex = (RadioButton) findViewById(R.id.rb_index);
        rbMine = (RadioButton) findViewById(R.id.rb_mine);
        radioGroup = (RadioGroup) findViewById(R.id.verify_main_footer);
        rbIndex.setChecked(true);
        llIndex.setVisibility(View.VISIBLE);
        llMine.setVisibility(View.GONE);
        tvsitename = (TextView) findViewById(R.id.tv_mine_sitename);
        tvCurNum = (TextView) findViewById(R.id.tv_mine_cur);
        tvAllNum = (TextView) findViewById(R.id.tv_mine_all);
        tvCurBanben = (TextView) findViewById(R.id.tv_mine_version);
        // The label shows the installed version name inside the check-for-update text.
        tvCurBanben.setText("检测新版本("+PackageUtils.getVersionName(this)+")");
        tvsitename.setText(SpFile.getString("sitename"));
        findViewById(R.id.ll_site_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The site list is rebuilt from the JSON stored under sites; picking an entry
                // marks the user logged in and stores its id, name and code, the code with a
                // leading slash, so sitecode A01 becomes /A01.
                new SitesDialog(SiteBean.setSiteBean(SpFile.getString("sites")), MainActivityHttpHebei.this,new SitesDialog.onHttpCallBack() {
                    @Override
                    public void onClick(SiteBean value) {
                        SpFile.putBoolean("login", true);
                        SpFile.putString("id", value.getSiteid());
                        SpFile.putString("site","/"+ value.getSitecode());
                        SpFile.putString("sitename", value.getName());
                        tvsitename.setText(SpFile.getString("sitename"));
                    }

                    @Override
                    public void onCancle() {

                    }
                });

            }
        });
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_index:
                        //首页
                        llIndex.setVisibility(View.VISIBLE);
                        llMine.setVisibility(View.GONE);
                        break;
                    case R.id.rb_mine:
                        //我的
                        llIndex.setVisibility(View.GONE);
                        llMine.setVisibility(View.VISIBLE);
                        CheckNumber();
                        break;
                }
            }
        });
        // Counts are fetched once at start-up, even while the index tab is showing.
        CheckNumber();
        findViewById(R.id.btn_loginout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ExitDialog2(SpFile.getString("sitename") ,MainActivityHttpHebei.this,new ExitDialog2.onHttpCallBack(){

                    @Override
                    public void onClick() {
                        // Logging out clears the login flag and the site path before the screen
                        // closes.
                        SpFile.putBoolean("login", false);
                        SpFile.putString("site", "");
                        finish();
                    }
                });
            }
        });
        findViewById(R.id.ll_check_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On M and later the update check runs only after the permission callback; on
                // earlier versions it runs at once.
                requestFilePermisson();
            }
        });
    }

    /**
     * Asks the server for the current version and compares its VersionCode text with the local
     * version name. Any difference, older or newer, opens UpdateDialog with DownPath; only an
     * exact match shows the up-to-date toast. The progress dialog is dismissed before parsing, so
     * it closes even when the reply is not JSON or lacks a key, which is only logged.
     */
    private void updateVesion() {
        progressDialog.show();
        //发送请求
        WebServiceImpl webService = new WebServiceImpl();
        webService.update(PackageUtils.getVersionName(MainActivityHttpHebei.this),new Callback.CacheCallback<String>() {
            @Override
            public boolean onCache(String s) {
                return false;
            }

            @Override
            public void onSuccess(String result) {
                try {
                    progressDialog.dismiss();
                    Log.e("result", result);
                    JSONObject json = new JSONObject(result);
                    String version = PackageUtils.getVersionName(MainActivityHttpHebei.this);
                    if(!json.getString("VersionCode").equals(version)){
                        UpdateDialog downLoadDialog = new UpdateDialog(json.getString("DownPath"), MainActivityHttpHebei.this);
                    }else{
                        Toast.makeText(MainActivityHttpHebei.this,"已是最新版本",Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });
    }
    /**
     * State for the ID-card path: GetIDInfoTask fills info, image and bitmap, and getData is the
     * button whose text shows the name and number that were read.
     */
    Button getData;
    byte[] image;
    Bitmap bitmap;
    IdentityMsg info;
    String fringerprintData;
    byte[] fringerprint;
    /**
     * isOpen keeps the result of the USB open; type records how the ID reader was opened: 1 for
     * USB, 0 for the serial port, -1 while nothing has been opened yet.
     */
    private  int isOpen = -1;
    private int type = -1;
    private Integer servicePort;
    UsbManager mUsbManager;

    /**
     * Starts one read; the task itself checks type and returns at once when no reader has been
     * opened.
     */
    private void initIDCard() {
        new GetIDInfoTask().execute();

    }

    /**
     * Powers the ID reader for the detected model, waits 2000 ms for it to come up, then opens it
     * over USB when isUsb finds a known device and over the serial port otherwise. It runs on its
     * own thread because of the sleep and the blocking open.
     */
    private void firstInitIDCard() {
        new Thread(){
            @Override
            public void run() {
                super.run();
                // The model string decides which power call is used; a model that matches none of
                // the substrings falls back to the plain ID-card power switch.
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
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if(isUsb()){
                    isOpen = IdCard.open(1,MainActivityHttpHebei.this);
                    // type is set to 1 whatever open returns; isOpen keeps the returned code only
                    // for the log.
                    type = 1;
                    Log.i("isOpen",isOpen+"------连接成功-----");
                }else{
                    try {
                        // Serial fallback at 115200 baud on /dev/ttyS0; type becomes 0 only after
                        // this open returns, so when it throws, type keeps its earlier value.
                        IdCard.open(115200, "/dev/ttyS0");
                        type =0;
                    } catch (ZenridexException e) {
                        Log.e("isOpen","------连接失败-----");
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
    /**
     * Runs on every resume, so the reader is powered and opened again after onStop closed it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        firstInitIDCard();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    /**
     * Wires the index tab: the check button, the report button, the exit icon and today's counter.
     */
    private void initView() {
        llCheck = (LinearLayout) this.findViewById(R.id.ll_check);
        llTianbao = (LinearLayout) this.findViewById(R.id.ll_tianbao);
        ivID = (ImageView) findViewById(R.id.iv_id);
        ivSetting = (ImageView)findViewById(R.id.iv_setting);
        llCheck.setOnClickListener(new CustomClickListener() {
            /*闸机、检票*/
            @Override
            public void onSingleClick(View view) {
                // The guard blocks a second entry only while this body runs, because every branch
                // resets it to 0 before returning.
                if (check_bingfa <= 0) {
                    check_bingfa++;
                    // Both the service IP and the device address must be set; otherwise the user
                    // is told to configure them first.
                    if(MyApplication.getAppContext().serviceIP.equals("") || MyApplication.getAppContext().device.equals("")){
                        Toast.makeText(MainActivityHttpHebei.this,"你还未设置地址，请设置", Toast.LENGTH_SHORT).show();
                        check_bingfa=0;
                    }else{
                        // While isUptate is true, gate data is still being saved and no new scan
                        // starts; the flag is cleared by a save-success broadcast or after the
                        // wait in the 1001 result path.
                        if(isUptate){
                            Toast.makeText(MainActivityHttpHebei.this,"过闸数据正在保存请等待..", Toast.LENGTH_SHORT).show();
                            check_bingfa=0;
                        }else{
                            CHECK_TYPE = "TICKET";
                            Intent intent = new Intent(MainActivityHttpHebei.this, CaptureActivity.class);
                            // The scanner result comes back to onActivityResult under request code
                            // 1212.
                            startActivityForResult(intent, 1212);
                            check_bingfa = 0;
                        }
                    }
                }
            }
        });
        llTianbao.setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The number entered in the report dialog goes to upTianbao.
                new TianbaoDialog(MainActivityHttpHebei.this, new TianbaoDialog.onHttpCallBack() {
                    @Override
                    public void onClick(String value) {
                        upTianbao(value);
                    }
                });

            }
        });
        findViewById(R.id.iv_exit_app).setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {
                new ExitDialog2(SpFile.getString("sitename") ,MainActivityHttpHebei.this,new ExitDialog2.onHttpCallBack(){

                    @Override
                    public void onClick() {
                        SpFile.putBoolean("login", false);
                        SpFile.putString("site", "");
                        finish();
                    }
                });
            }
        });
        tvTodayNum = (TextView) findViewById(R.id.tv_today_num);
        tvTodayClear = (TextView) findViewById(R.id.tv_today_clear);
        // Shows the running count kept by ShareCookie; update adds to it after each confirmed
        // entry.
        tvTodayNum.setText(""+ShareCookie.getTodayNum());
    }
    /**
     * Asks for the camera only on M and later and only when it is not yet granted; doNext ignores
     * request code 2.
     */
    private void requestPermisson() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 2);
            }
        }
    }
    private void requestFilePermisson() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // Request code 1 makes onRequestPermissionsResult continue to updateVesion.
            requestPermissions(new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES},1);
        }else{
            updateVesion();
        }
    }
    //允许安装未知来源应用
    public static void allowUnKnowSrc(Context context){
        try {
            //无权限时会抛出SecurityException，忽略
            Settings.Global.putInt(context.getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS,1);
        }catch (SecurityException e){
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // doNext runs for every request code, but only code 1 leads anywhere.
        doNext(requestCode, grantResults);
    }
    private void doNext(int requestCode, int[] grantResults) {
        // The grant result is not read, so the update check runs whether or not the install
        // permission was granted.
        if (requestCode == 1) {
            updateVesion();
        }
    }
    /*ic卡*/
    private void initCrad() {
        // Anonymous subclass of the card reader sample: displayRFCardInfo receives each read, and
        // onDeviceServiceCrash recovers the service.
        rfCardSample = new RFCardReaderSample(this) {
            @Override
            protected void displayRFCardInfo(String cardInfo) {
                // The search is stopped before the read is handled so the same card is not
                // reported again; threadStart restarts it after a one-second pause in both
                // branches.
                rfCardSample.stopSearch();
                if(cardInfo.equals("error")){
                    Toast.makeText(MainActivityHttpHebei.this,"读卡错误，请重试",Toast.LENGTH_SHORT).show();
                    threadStart();
                }else{
                    // The card info is normalised by CommUtil.changeICCode and then read as
                    // hexadecimal, so a converted string 00FF is sent as 255. A string that is not
                    // valid hex makes BigInteger throw before check_ticket is reached.
                    String changedCode = CommUtil.changeICCode(cardInfo);
                    String cardNumber = new BigInteger(changedCode, 16).toString();
                    check_ticket(cardNumber,"IC");
                    threadStart();
                }
            }
            @Override
            protected void onDeviceServiceCrash() {
                // After a service crash the card search restarts the same way as after a read,
                // with DeviceService logged in again first.
                threadStart();
            }
        };
        rfCardSample.searchCard();
    }
    /**
     * Shows SettingDialog only when the service IP or the device address is empty. The callback
     * stores device and voice in the application object, ShareCookie and SpFile, and stores the
     * service address only when it is not empty.
     */
    private void setData() {
        if(MyApplication.getAppContext().serviceIP.equals("") || MyApplication.getAppContext().device.equals("")){
            //配置地址
            Toast.makeText(this, "请配置地址", Toast.LENGTH_SHORT).show();
            new SettingDialog("", this, new SettingDialog.onHttpCallBack() {
                @Override
                public void onClick(String value,String device,String voice,boolean check) {
                    try {
                        MyApplication.getAppContext().device = device;
                        MyApplication.getAppContext().voice = voice;
                        ShareCookie.saveDevice(device);
                        ShareCookie.saveVoice(voice);
                        SpFile.putString("ip",device);
                        if (!value.equals("")) {
                            MyApplication.getAppContext().serviceIP = value;
                            // check selects the URL form: with check the host is followed by
                            // /CHttpServer, and without it only the http scheme is added.
                            if(check){
                                SpFile.putBoolean("check", true);
                                SpFile.putString("url", "http://"+value+"/CHttpServer");
                            }else{
                                SpFile.putBoolean("check", false);
                                SpFile.putString("url", "http://"+value);
                            }
                            if(device.equals("")){
                                Toast.makeText(MainActivityHttpHebei.this, "终端地址未配置", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(MainActivityHttpHebei.this, "检票地址未配置", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(MainActivityHttpHebei.this, "格式不正确请重新设置", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onCancle() {

                }
            });
        }

    }
    /**
     * Shows a message whose confirm button reopens the scanner with request code 1212 and whose
     * cancel button resumes IC card search, so each notice ends in one of the two input modes.
     */
    private void notice(String content) {
        NoticeDialog dialog2 = new NoticeDialog(content, this,new NoticeDialog.onHttpCallBack() {
            @Override
            public void onClick() {
                Intent intent = new Intent(MainActivityHttpHebei.this, CaptureActivity.class);
                startActivityForResult(intent, 1212);
            }

            @Override
            public void onCancle() {
                rfCardSample.searchCard();
            }
        });
    }
    /**
     * Input kind of the current check: set to the caller's type, replaced by the intype of a
     * successful reply, and sent with the in-park request.
     */
    private String CheckType="";
    /** TICKET 票号、IC*/
    private void check_ticket(String Qrcode,String type) {
        // Sends the code and its kind (TICKET or IC) to the check service. A reply with errcode
        // 00000 becomes a comma-separated record posted as what 2 when inreturn is 0 and as what 3
        // otherwise; any other errcode posts the server errmsg as what 7, and a transport error
        // posts what 11. A reply that cannot be parsed is only logged.
        progressDialog.show();
        CheckType = type;
        check_result = "";
        WebServiceImpl webService = new WebServiceImpl();
        webService.checkTicket(type,Qrcode,new org.xutils.common.Callback.CacheCallback<String>() {
            @Override
            public boolean onCache(String s) {
                return false;
            }

            @Override
            public void onSuccess(String result) {
                try {
                    progressDialog.dismiss();
                    JSONObject json = new JSONObject(result);
                    if (json.getString("errcode").equals("00000")) {
                        JSONObject data = json.getJSONObject("data");
                        String type = data.getString("intype");//返回类型
                        String ticktName = data.getString("ticketname");
                        String ticktCode = data.getString("ticketcode");
                        String endTime = data.getString("endtime");
                        String count = data.getString("incount");
                        String inreturn = data.getString("inreturn");
                        String headUrl = "";
                        if(data.has("headpath")){
                            headUrl = data.getString("headpath");
                        }
                        String IdNumber = "";
                        if(data.has("usercardid")){
                            IdNumber = data.getString("usercardid");
                        }
                        String IdName = "";
                        if(data.has("username")){
                            IdName = data.getString("username");
                        }
                        String toast_message = data.getString("errmsg");
                        // Record layout after split: 0 OPEN, 1 intype, 2 errmsg, 3 fixed 15, 4
                        // scanned code, 5 ticket name, 6 count, 7 fixed 0, 8 ticket code, 9 fixed
                        // start time, 10 end time, 11 head path, 12 id number, 13 user name, 14
                        // END. The closing END keeps empty fields 11 to 13 in the split array; a
                        // comma inside any value shifts every later index.
                        String msg = "OPEN," + type + "," + toast_message + ","+ 15+"," + Qrcode
                                + "," + ticktName +","+count +","+0 +","+ticktCode+"," +"2019-05-24 00:00:00"
                                +"," +endTime+","+headUrl+","+IdNumber+","+IdName+ ","+"END";
                        CheckType = type;
                        Message message = Message.obtain();
                        // When inreturn is 0 the reply is only displayed; any other value needs a
                        // head count and an update call.
                        if (inreturn.equals("0")) {
                            message.what = 2;
                        } else {
                            message.what = 3;
                        }
                        message.obj = msg;
                        // Kept whole so update can read inreturn again and send the object back to
                        // the server.
                        check_result = json.getString("data");
                        myHandler.sendMessage(message);
                    } else {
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
            public void onError(Throwable throwable, boolean b) {
                Log.e("e", "error");
                progressDialog.dismiss();
                Message message = Message.obtain();
                message.what = 11;
                message.obj = throwable;
                myHandler.sendMessage(message);
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Fetches the check counts and fills mychecknum and totalordernum on the mine tab; only
     * errcode 00000 changes the labels, and other replies and errors just close the progress
     * dialog.
     */
    private void CheckNumber() {
        progressDialog.show();
        WebServiceImpl webService = new WebServiceImpl();
        webService.CheckNumber(new org.xutils.common.Callback.CacheCallback<String>() {
            @Override
            public boolean onCache(String s) {
                return false;
            }

            @Override
            public void onSuccess(String result) {
                Log.e("CheckNumber", result);
                try {
                    progressDialog.dismiss();
                    JSONObject json = new JSONObject(result);
                    if(json.getString("errcode").equals("00000")){
                        tvCurNum.setText(json.getJSONObject("data").getString("mychecknum"));
                        tvAllNum.setText(json.getJSONObject("data").getString("totalordernum"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Confirms entry for the chosen head count. It reads inreturn again from check_result and
     * calls inPark only when that is not 0, sending CheckType, the ticket code, the count and the
     * whole reply data. On errcode 00000 today's total grows by num, so a stored 12 plus the text
     * 3 gives 15, and a notice shows the count plus the check message when there is one.
     */
    private void update(String number, String num,String error_message) {
        try {
            progressDialog.show();
            JSONObject json = new JSONObject(check_result);
            if(!json.getString("inreturn").equals("0")){
                WebServiceImpl webService = new WebServiceImpl();
                webService.inPark(CheckType, number, num,check_result,new org.xutils.common.Callback.CacheCallback<String>() {
                    @Override
                    public boolean onCache(String s) {
                        return false;
                    }

                    @Override
                    public void onSuccess(String result) {
                        try {
                            progressDialog.dismiss();
                            JSONObject json = new JSONObject(result);
                            if(json.getString("errcode").equals("00000")){
                                progressDialog.dismiss();
                                // num arrives from the count dialog as text; a value that is not a
                                // number throws, the catch below logs it, and the total stays
                                // unchanged.
                                ShareCookie.saveTodayNum(ShareCookie.getTodayNum()+Integer.valueOf(num));
                                tvTodayNum.setText(""+ShareCookie.getTodayNum());
                                if(error_message.equals("")){
                                    notice("已检票"+num+"人");
                                }else{
                                    notice("已检票"+num+"人\n"+error_message);
                                }
                            }else{
                               Toast.makeText(MainActivityHttpHebei.this,"核验失败，请重试",Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable, boolean b) {
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException e) {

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
     * Submits the number typed in the report dialog; only errcode 00000 counts as success, other
     * codes show a retry toast, and a transport error only closes the dialog.
     */
    private void upTianbao(String number) {
        progressDialog.show();
        WebServiceImpl webService = new WebServiceImpl();
        webService.upTianbao(number,new org.xutils.common.Callback.CacheCallback<String>() {
            @Override
            public boolean onCache(String s) {
                return false;
            }

            @Override
            public void onSuccess(String result) {
                try {
                    progressDialog.dismiss();
                    JSONObject json = new JSONObject(result);
                    if(json.getString("errcode").equals("00000")){
                        Toast.makeText(MainActivityHttpHebei.this, "填报成功", Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(MainActivityHttpHebei.this, "填报失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });
    }
    Thread thread;
    /**
     * Restarts card search one second after a read or a crash. DeviceService.login is tried first
     * so the reader service is bound again, and a failure there is only logged. The wait runs on a
     * new thread, so the caller returns at once; the field keeps only the latest thread.
     */
    private void threadStart() {
        try {
            DeviceService.login(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        thread = new Thread(){
            @Override
            public void run() {
                super.run();
                try {
                    Thread.sleep(1000);
                    if(rfCardSample!=null){
                        rfCardSample.searchCard();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1212 belongs to the camera scanner started from the check button and from
        // notice; codes 0 and 1001 are handled as well.
        switch (requestCode) {
            case 0:
                // Code 0 reads the number extra; a code that matches the report link is checked as
                // IC in its ZYTF form, and any other code as TICKET.
                qrCode = data.getStringExtra("number");
                if(!qrCode.equals("")){
                    if(checkTF(qrCode).equals("")){
                        check_ticket(qrCode,"TICKET");
                    }else{
                        check_ticket(checkTF(qrCode),"IC");
                    }

                }
                break;
            case 1001:
                // Code 1001 waits 500 ms, then on RESULT_OK closes the hardware scanner and checks
                // the code last stored by onResult, keeping isUptate true through a further 5000
                // ms wait; card search restarts whatever the result.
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
                rfCardSample.searchCard();
                break;
            case 1212:
                // A null intent or bundle means the scanner closed without a result, and nothing
                // is checked.
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle == null) {
                        return;
                    }
                    String result = "";
                    if (bundle.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_SUCCESS) {
                        result = bundle.getString(CodeUtils.RESULT_STRING);
                        qrCode = result;
                        if(!qrCode.equals("")){
                            // checkTF is called twice on the same code, and both calls return the
                            // same value.
                            if(checkTF(qrCode).equals("")){
                                check_ticket(qrCode,"TICKET");
                            }else{
                                check_ticket(checkTF(qrCode),"IC");
                            }

                        }
                    } else if (bundle.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_FAILED) {
                        Toast.makeText(MainActivityHttpHebei.this, "解析二维码失败", Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }
    /**
     * Recognises codes that contain a fixed report-link prefix and rewrites them as ZYTF plus the
     * text after code=, so a code ending in code=ABC gives ZYTFABC. Every other code gives an
     * empty string, which callers treat as an ordinary ticket. When nothing follows code=, split
     * leaves one element, the index access throws, and the catch returns an empty string.
     */
    private String checkTF(String code){
        try {
            if(code.contains("http://reports.example/tfwl-app/#/report-detail?code=")){
                String [] result = code.split("code=");
                return "ZYTF"+result[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /*扫码回调*/
    @Override
    public void onResult(String code) {
        // Only stores the decoded text; the 1001 path of onActivityResult sends it for checking.
        qrCode = code;
    }
    @Override
    public void onCancel() {
    }
    @Override
    public void onTimeout() {
    }
    private ScanDecoder mScanDecoder;
    /**
     * Called on restart, on destroy and in the 1001 path; it does nothing while mScanDecoder is
     * null.
     */
    public void closeScanQR() {
        if (mScanDecoder != null) {
            mScanDecoder.Destroy();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            DeviceService.login(this);
            closeScanQR();
        } catch (Exception e) {
            e.printStackTrace();
        }
        rfCardSample.searchCard();
        setData();
    }
    @Override
    protected void onDestroy() {
        // Releases the readers in order: stop card search, unbind DeviceService, close the ID
        // card, then cut power by model. Any failure skips the remaining steps and is only logged.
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
        // Repeats the shutdown from onDestroy, so onResume has to power and reopen the ID reader
        // each time the screen returns.
        super.onStop();
        try {
            rfCardSample.stopSearch();
            DeviceService.logout();
            IdCard.close();
            if (Build.MODEL.contains("TPS350")) {
                PosUtil.setFingerPrintPower(0);
            } else if (Build.MODEL.contains("TPS616")) {
                ShellUtils.execCommand("echo 4 > /sys/class/telpoio/power_status", false);
            } else if (Build.MODEL.contains("TPS520A")){
                FingerPrint.fingerPrintPower(0);
            }else {
                PosUtil.setIdCardPower(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /*身份证异步*/
    private class  GetIDInfoTask extends AsyncTask<Void, Integer, ZenridexException> {
        /**
         * Reads one ID card: onPreExecute disables getData and shows a blocking dialog,
         * doInBackground fills info and bitmap, and onPostExecute sends the card number to
         * check_ticket as IC.
         */
        android.app.ProgressDialog dialog;
        int find2;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getData.setEnabled(false);
            dialog = new android.app.ProgressDialog(MainActivityHttpHebei.this);
            dialog.setTitle("操作中");
            dialog.setMessage("连接读卡器...");
            dialog.setCancelable(false);
            dialog.show();
            // Clears the previous read so a failed read cannot leave old data behind; the check
            // guard is released as well.
            check_bingfa = 0;
            info = null;
            bitmap = null;
            fringerprintData = "";
            fringerprint = null;
        }

        @Override
        protected ZenridexException doInBackground(Void... params) {

            try {
                IdCard idCard = null;
                Log.i("type----------------->",type+"------type-----");
                // type decides the constructor: 1 uses the context-based reader for USB, 0 the
                // serial reader, and any other value returns null at once, which onPostExecute
                // reports as a failed read because info stays null.
                if(type ==1){
                    idCard = new IdCard(MainActivityHttpHebei.this);
                } else if(type ==0){
                    idCard = new IdCard();
                    Long time = System.currentTimeMillis();
                    Log.e("time0-------->",""+time);
                }else{
                    return null;
                }

                info = idCard.checkIdCardOverseas(4000);
                if (info != null) {
                    image = idCard.getIdCardImageOverseas(info);
                    if (SystemUtil.getDeviceType() !=  StringUtil.DeviceModelEnum.TPS900.ordinal() &&
                            SystemUtil.getDeviceType() !=  StringUtil.DeviceModelEnum.TPS900MB.ordinal() && "I".equals(info.getCard_type())) {
                        if (image.length != 1024) {
                            return new ZenridexException();
                        }
                    } else {
                        Log.d("idcard demo" , "image.length:"+image.length);
                        if (!(image.length == 2048 || image.length == 1024)) {
                            return new ZenridexException();
                        }
                    }
                    bitmap = idCard.decodeIdCardImageOverseas(image);
                }
            } catch (ZenridexException e) {
                // The exception is returned rather than thrown, so onPostExecute decides what to
                // show.
                e.printStackTrace();
                return e;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            switch (values[0]) {
                case 1:
                    dialog.setMessage("串口/USB读取身份证");
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onPostExecute(ZenridexException result) {
            super.onPostExecute(result);
            try {
                dialog.dismiss();
                getData.setEnabled(true);
                // Success needs both no exception and a card record; the card number becomes
                // qrCode and is checked as an IC code.
                if (result == null && info != null) {
                    Toast.makeText(MainActivityHttpHebei.this, "身份证读取成功", Toast.LENGTH_LONG).show();
                    if (SystemUtil.getDeviceType() !=  StringUtil.DeviceModelEnum.TPS900.ordinal() &&
                            SystemUtil.getDeviceType() !=  StringUtil.DeviceModelEnum.TPS900MB.ordinal() && "I".equals(info.getCard_type())) {
                    } else {
                    }
                    getData.setText("");
                    getData.setText(info.getName()+ ":" + info.getNo());
                    qrCode = info.getNo();
                    check_ticket(qrCode,"IC");
                } else {
                    Toast.makeText(MainActivityHttpHebei.this, "身份证模块读取失败，请重试", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(MainActivityHttpHebei.this, "身份证抛出异常", Toast.LENGTH_LONG).show();
            }
        }

    }
    /*使用中广播*/
    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Messages from the TCP client arrive under the action tcpClientReceiver. They are
            // sorted by substring in a fixed order, so a text that contains both OPEN and Error is
            // treated as an OPEN record.
            String mAction = intent.getAction();
            switch (mAction) {
                case "tcpClientReceiver":
                    String msg = intent.getStringExtra("tcpClientReceiver");
                    try {
                        // OPEN and ADMIN records use the layout that check_ticket builds and go to
                        // what 2.
                        if (msg.contains("OPEN") ||msg.contains("ADMIN")) {
                            Message message = Message.obtain();
                            message.what = 2;
                            message.obj = msg;
                            myHandler.sendMessage(message);
                        } else if (msg.contains("msg:")) {//过闸数据上传
                            // Only the save-success text clears isUptate; other msg: lines are
                            // ignored.
                            if (msg.contains("过闸数据保存成功")) {
                                isUptate = false;
                            }
                        }else if (msg.contains("Error")){/*使用中、园区错*/
                            try {
                                // Reading field 5 needs at least six comma-separated fields; a
                                // shorter text throws, and nothing is posted.
                                String filed = msg.split(",")[5];
                                if (msg.contains("使用中")) {
                                    Message message = Message.obtain();
                                    message.what = 4;
                                    message.obj = msg;
                                    myHandler.sendMessage(message);
                                } else {
                                    Message message = Message.obtain();
                                    message.what = 5;
                                    message.obj = msg;
                                    myHandler.sendMessage(message);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (msg.contains("Start")) {//已入园
                            Message message = Message.obtain();
                            message.what = 6;
                            message.obj = msg;
                            myHandler.sendMessage(message);
                        }else if (msg.contains("终端IP无效")) {
                            Message message = Message.obtain();
                            message.what = 9;
                            message.obj = msg;
                            myHandler.sendMessage(message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                default:
                    break;
            }
        }
    }
    /**
     * Set while gate data is being saved; the check button refuses to scan while it is true.
     */
    boolean isUptate = false;
    /*tcp消息*/
    private class MyHandler extends Handler {
        private WeakReference<MainActivityHttpHebei> mActivity;
        /**
         * Created in a field initializer on the UI thread, so messages are handled there one at a
         * time in the order they arrive.
         */
        MyHandler(MainActivityHttpHebei activity) {
            mActivity = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(context, "连接异常", Toast.LENGTH_SHORT).show();
                    break;
                // what 2 pauses card search and opens CheckInfoActivity with seven fields joined
                // by commas: ticket name, ticket code, user name, id number, count, end time and
                // message, taken from indexes 5, 8, 13, 12, 6, 10 and 2.
                case 2:/*请求返回*/
                    rfCardSample.stopSearch();
                    Log.i("return_msg", msg.obj.toString());
                    String s = msg.obj.toString();
                    try {
                        String[] value = s.split(",");
                        qrCode = value[8];
                        String data = value[5]+","+value[8]+","+value[13]+","+value[12]+","+value[6]+","+value[10]+","+value[2];
                        Intent intent = new Intent(MainActivityHttpHebei.this, CheckInfoActivity.class);
                        intent.putExtra("data", data);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // what 3 builds the summary text, leaving out the name and id lines when those
                // fields are empty, and opens CheckNumberDialog2 with field 6 as the maximum count
                // and field 11 as the head picture. The chosen count goes to update together with
                // the ticket code and message.
                case 3:
                    rfCardSample.stopSearch();
                    Log.i("return_msg", msg.obj.toString());
                    String msgText = msg.obj.toString();
                    try {
                        String[] value = msgText.split(",");
                        String content = "检票信息："+value[5];
                        if(!value[13].equals("") && value[13]!=null){
                           content +="\n\n身份姓名："+value[13];
                        }
                        if(!value[12].equals("") && value[12]!=null){
                            content +="\n\n身份号码："+value[12];
                        }
                        content +="\n\n可入人数："+value[6]
                        +"\n\n有效期至："+value[10]
                        +"\n\n门票编码："+value[8];
                        qrCode = value[8];
                        // Held in a local so the dialog callback keeps this record's message;
                        // qrCode, by contrast, is read when the button is pressed.
                        String error_message = value[2];
                        /*可入人数*/
                        CheckNumberDialog2 checkNumberDialog = new CheckNumberDialog2(Integer.valueOf(msgText.split(",")[6]), content, value[11],MainActivityHttpHebei.this, new CheckNumberDialog2.onHttpCallBack() {
                            @Override
                            public void onClick(String value) {
                                update(qrCode, value,error_message);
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
                    // Among the notice cases, only what 4 stops card search first.
                    rfCardSample.stopSearch();
                    notice("使用中");
                    break;
                case 5:
                    notice("园区错");
                    break;
                case 6:
                    notice("已入园");
                    break;
                case 7:
                    // what 7 shows the server's errmsg as sent, trimmed.
                    String result = msg.obj.toString().trim();
                    notice(result);
                    break;
                case 8:
                    notice("日期错");
                    break;
                case 9:
                    notice("已闭园");
                    break;
                case 10:
                    notice("终端地址错误");
                    break;
                case 11:
                    notice("检票地址错误");
                    break;
                default:
                    break;
            }
        }

    }
    /**
     * Scans the attached USB devices and returns true at the first one whose product and vendor
     * ids match one of three fixed pairs. An empty device list returns false, and the ID reader is
     * then opened over the serial port.
     */
    private boolean isUsb(){
        //获取USBManager初始化
        mUsbManager = (UsbManager)getSystemService(Context.USB_SERVICE);
        //获取设备列表
        HashMap<String, UsbDevice> deviceHashMap = mUsbManager.getDeviceList();
        Iterator<UsbDevice> iterator = deviceHashMap.values().iterator();

        //遍历判断是否包含目标设备
        boolean status = false;
        while (iterator.hasNext()) {
            UsbDevice usbDevice = iterator.next();
            int pid = usbDevice.getProductId();
            int vid = usbDevice.getVendorId();
            Log.i("usbDevice------------>",""+vid);
            Log.i("usbDevice------------>",""+pid);
            if ((pid == 50010 && vid == 1024)|| (pid == 22352 && vid == 1155)||(pid == 650 && vid == 10473)) {
                status = true;
                break;
            }
        }
        return status;
    }

}
