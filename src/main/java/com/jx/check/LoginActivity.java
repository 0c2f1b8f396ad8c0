/*
 * Entry screen that either skips straight to MainActivityHttp when a saved login flag exists, or
 * lets the operator enter a check-in server address and register this terminal with that server.
 * The terminal is identified by its IMEI. On a fresh start it also asks the server for the current
 * version and requests camera and phone-state permissions, and a grant refreshes the IMEI shown.
 * The address can be typed, read from a QR scan via CaptureActivity, or set through SettingDialog,
 * and it is persisted through ShareCookie and SpFile before login runs. A successful registration
 * sets the login flag and stores the returned id, so later launches bypass this screen.
 */
package com.jx.check;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jx.http.WebServiceImpl;
import com.jx.util.Code;
import com.jx.util.CustomClickListener;
import com.jx.util.PhoneUtils;
import com.jx.util.ProgressDialog;
import com.jx.util.SpFile;
import com.pridavan.android_verify_app.common.PackageUtils;
import com.pridavan.android_verify_app.dialog.UpdateDialog;
import com.uuzuche.lib_zxing.activity.CaptureActivity;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import org.json.JSONObject;
import org.xutils.common.Callback;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_PHONE_STATE;

public class LoginActivity extends Activity {

    /**
     * Server address, prefilled from ShareCookie and overwritten by QR scan results.
     */
    private EditText etAddress;
    /**
     * Shows the terminal id (the IMEI when readable), which is sent to the server as the device.
     */
    private TextView tvDevice;
    private ProgressDialog progressDialog;
    private TextView tv_vesioncode;
    private ImageView ivCode;
    private EditText etName;
    private EditText etPwd;
    private EditText etCode;
    private ImageView ivPwd;
    /**
     * When checked, /CHttpServer is appended to the saved base url.
     */
    private CheckBox checkBox;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        progressDialog = new ProgressDialog(this);

        // The login flag is written only by a successful login and makes this screen skip itself;
        // finish removes it from the back stack.
        if (SpFile.getBoolean("login")){
            startActivity(new Intent(this,MainActivityHttp.class));
            this.finish();
        }else {
            // The version check and permission requests run only on the path where login is still
            // needed. Exceptions here are logged and do not stop onCreate.
            try {
                    String brand= android.os.Build.MANUFACTURER;
                    String deviceName= android.os.Build.MODEL;
                if(brand.equals("LANDI")&&deviceName.equals("APOS A8")) {
                    updateVesion();
                }else {
                    updateVesion();
                }
                requestPermisson();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // The handler reads etAddress, tvDevice and checkBox, which initView assigns at the end of
        // onCreate, before any click can arrive.
        findViewById(R.id.tv_login).setOnClickListener(new CustomClickListener() {
            @Override
            public void onSingleClick(View v) {

              String  address = etAddress.getText().toString().trim();
              String  device = tvDevice.getText().toString().trim();
                // Only an empty address blocks login; the device text may be empty.
                if(address.equals("")){
                    Toast.makeText(LoginActivity.this, "请输入检票地址", Toast.LENGTH_SHORT).show();
                }else {
                    MyApplication.getAppContext().device = device;
                    MyApplication.getAppContext().serviceIP = address;
                    ShareCookie.saveDevice(device);
                    ShareCookie.saveIp(address);
                    SpFile.putString("url", "http://"+address+(checkBox.isChecked() ? "/CHttpServer" : ""));
                    // Resets the stored site value to empty on each login attempt.
                    SpFile.putString("site", "");
                    /**
                     * 正常登陆
                     */

                    login(device);
                }


            }
        });
        findViewById(R.id.tv_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SettingDialog starts with the current in-memory serviceIP, and its callback
                // applies the chosen values without logging in.
                new SettingDialog(MyApplication.getAppContext().serviceIP,LoginActivity.this, new SettingDialog.onHttpCallBack() {
                    @Override
                    public void onClick(String serviceIP, String device, String voice, boolean check) {
                        try {
                            MyApplication.getAppContext().device = device;
                            // The device is saved even when the address is empty.
                            ShareCookie.saveDevice(device);
                            // Only a non-empty address updates serviceIP, the check flag and the
                            // url. An empty one shows a not-configured toast and leaves them
                            // unchanged.
                            if( !serviceIP.equals("")  ){
                                MyApplication.getAppContext().serviceIP = serviceIP;
                                if (check == true){
                                    SpFile.putBoolean("check", true);
                                    SpFile.putString("url", "http://"+serviceIP+"/CHttpServer");
                                }else {
                                    SpFile.putBoolean("check", false);
                                    SpFile.putString("url", "http://"+serviceIP);
                                }
                                // A missing device only warns, since the address settings above
                                // are already saved.
                                if(device.equals(""))
                                    Toast.makeText(LoginActivity.this, "终端地址未配置", Toast.LENGTH_SHORT).show();
                            }else {
                                Toast.makeText(LoginActivity.this, "检票地址未配置", Toast.LENGTH_SHORT).show();
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancle() {
                    }
                });
            }
        });
        // Binds the views and fills address, device and checkbox from stored values; it runs on
        // both branches above.
        initView();

    }

    /**
     * Binds fields, shows the version name, draws a captcha whose lowercase text is kept in
     * curCode, and wires the password-visibility toggle and the scan button.
     */
    private void initView() {
        tv_vesioncode = (TextView) findViewById(R.id.tv_vesioncode);
        ivCode = (ImageView) findViewById(R.id.iv_code);
        etName = (EditText) findViewById(R.id.et_name);
        etPwd = (EditText) findViewById(R.id.et_pwd);
        etCode = (EditText) findViewById(R.id.et_code);
        ivPwd = (ImageView) findViewById(R.id.iv_pwd);
        tv_vesioncode.setText("版本号:" + PackageUtils.getVersionName(this));
        ivCode.setImageBitmap(Code.getInstance().createBitmap());
        curCode = Code.getInstance().getCode().toLowerCase();
        ivCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivCode.setImageBitmap(Code.getInstance().createBitmap());
                // Each tap draws a new image and updates curCode to match it.
                curCode = Code.getInstance().getCode().toLowerCase();
            }

        });
        ivPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isPedSeen tracks the current mode; each tap flips it and swaps both the icon and
                // the EditText transformation.
                if (isPedSeen) {
                    isPedSeen = false;
                    ivPwd.setImageResource(R.mipmap.passwordin);
                    etPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    isPedSeen = true;
                    ivPwd.setImageResource(R.mipmap.passwordout);
                    etPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
            }
        });
        etAddress = (EditText) findViewById(R.id.dialog_setting_content);
        tvDevice = (TextView) findViewById(R.id.dialog_setting_device);
        // If reading the IMEI throws, the exception is logged and doNext tries again after
        // permissions are granted.
        try {
            tvDevice.setText(PhoneUtils.getIMEI(this));
        }catch (Exception e){
            e.printStackTrace();
        }
        checkBox = (CheckBox) findViewById(R.id.cb_check);
        etAddress.setText(ShareCookie.getIp());
        // Restores the checkbox from the flag that SettingDialog writes.
        checkBox.setChecked(SpFile.getBoolean("check"));
        findViewById(R.id.iv_login_san).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //二维码扫描入口
                Intent intent = new Intent(LoginActivity.this, CaptureActivity.class);
                // Request code 1212 is matched in onActivityResult to read the scanned text.
                startActivityForResult(intent, 1212);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 reads the "number" extra into the address field; 1212 handles the
        // CaptureActivity result.
        switch (requestCode){
            case 0:
                String qrCode =data.getStringExtra("number");
                if(!qrCode.equals("")){
                    etAddress.setText(qrCode);
                }
                break;
            case 1212:
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle == null) {
                        return;
                    }
                    // CodeUtils marks the outcome. Success with non-empty text replaces the
                    // address, failure shows a parse-error toast, and anything else is ignored.
                    if (bundle.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_SUCCESS) {
                        String result = bundle.getString(CodeUtils.RESULT_STRING);
                        if(!result.equals("")){
                            etAddress.setText(result);
                        }
                    } else if (bundle.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_FAILED) {
                        Toast.makeText(LoginActivity.this, "解析二维码失败", Toast.LENGTH_LONG).show();
                    }
                }
                break;

        }
    }

    /**
     * Lowercased text of the captcha currently shown, replaced on every refresh.
     */
    private String curCode = "";
    /**
     * True while the password is shown in clear text.
     */
    private boolean isPedSeen = false;

    /**
     * Shows the progress dialog and registers device with the server. errcode 00000 means success:
     * the login flag and data.rct_id are stored and MainActivityHttp replaces this screen. Any
     * other code shows errmsg.
     */
    private  void login(final String device) {
            progressDialog.show();
            WebServiceImpl webService = new WebServiceImpl();
            webService.deviceRegist(device, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    // Returning false means a cached copy is not trusted, so the network response
                    // is used.
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    try {
                        // Dismissed before parsing so the spinner closes even if the JSON is
                        // malformed; parse errors are only logged.
                        progressDialog.dismiss();
                        JSONObject obj = new JSONObject(result);

                        if (obj.getString("errcode").equals("00000")) {
                            SpFile.putBoolean("login", true);
                            JSONObject obj1 = obj.getJSONObject("data");
                            SpFile.putString("id", obj1.getString("rct_id"));
                            Toast.makeText(LoginActivity.this, "授权成功", Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(LoginActivity.this, MainActivityHttp.class));
                            LoginActivity.this.finish();
                        } else {
                            Toast.makeText(LoginActivity.this, obj.getString("errmsg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Any network failure is reported as a bad address.
                    progressDialog.dismiss();
                    Toast.makeText(LoginActivity.this, "请检查检票地址", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });




    }

    /**
     * Sends the local version name to the server and shows UpdateDialog with DownPath whenever the
     * returned VersionCode differs, whether newer or older. Failures are silent.
     */
    private void updateVesion() {
        //检查服务端版本，与当前版本不同时提示升级
        WebServiceImpl webService = new WebServiceImpl();
        webService.update(PackageUtils.getVersionName(this), new Callback.CacheCallback<String>() {
            @Override
            public boolean onCache(String result) {
                return false;
            }

            @Override
            public void onSuccess(String result) {
                try {
                    Log.e("result", result);
                    JSONObject jsonObj = new JSONObject(result);
                    String versionCode = jsonObj.getString("VersionCode");
                    String version = PackageUtils.getVersionName(LoginActivity.this);
                    // This is a plain string comparison, so "1.2" against "1.2.0" counts as
                    // different.
                    if (!versionCode.equals(version)) {
                        new UpdateDialog(jsonObj.getString("DownPath"), LoginActivity.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {
            }
        });

    }

    /**
     * Runs only on API 23 and above, where runtime permissions exist; earlier versions grant them
     * at install.
     */
    private void requestPermisson() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int getPer1 = PackageManager.PERMISSION_GRANTED;
            getPer1 = this.checkSelfPermission(CAMERA);
            int getPer2 = this.checkSelfPermission(READ_PHONE_STATE);
            // 一次只能有一个权限请求，未授予的权限一起申请
            if (getPer1 != PackageManager.PERMISSION_GRANTED) {
                // If both are missing, camera and phone state are asked for together. If only
                // phone state is missing, it is asked for alone. If both are granted, nothing is
                // asked.
                requestPermissions(getPer2 != PackageManager.PERMISSION_GRANTED
                        ? new String[]{CAMERA, READ_PHONE_STATE} : new String[]{CAMERA}, 1);
            } else if (getPer2 != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{READ_PHONE_STATE}, 1);
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        doNext(requestCode, grantResults);
    }

    /**
     * Acts only on request code 1. When the first permission in the reply was granted,
     * requestPermisson runs again for anything still missing. The IMEI is then re-read, since
     * phone-state access may now be allowed.
     */
    private void doNext(int requestCode, int[] grantResults) {
        if (requestCode == 1) {
            // 授权后继续申请其余未授予的权限
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestPermisson();
            }
            try {
                tvDevice.setText(PhoneUtils.getIMEI(this));
            }catch (Exception e){
                e.printStackTrace();
            }
        }


    }


}
