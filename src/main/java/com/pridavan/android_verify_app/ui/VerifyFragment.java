package com.pridavan.android_verify_app.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridavan.android_verify_app.AppContext;
import com.pridavan.android_verify_app.AppException;
import com.pridavan.android_verify_app.LogUtil;
import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.bean.GdsConsume;
import com.pridavan.android_verify_app.bean.GdsConsumeResult;
import com.pridavan.android_verify_app.common.StringUtils;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

// 横屏也有一部分布局
public class VerifyFragment extends Fragment implements
        View.OnClickListener {

    private Button btn_num_0;

    private Button btn_num_1;

    private Button btn_num_2;

    private Button btn_num_3;

    private Button btn_num_4;

    private Button btn_num_5;

    private Button btn_num_6;

    private Button btn_num_7;

    private Button btn_num_8;

    private Button btn_num_9;

    private Button btn_num_ok;

    private Button btn_delete;

    private TextView tvHistory;

    private RelativeLayout scan_area;

    private EditText etVerifyCode;

    private FragmentManager fragmentManager;

    private List<GdsConsume> consumes;

    private ProgressDialog progressDialog;

    private String TAG = "VerifyFragment";

    /**
     * Returns true for every orientation other than landscape, so square or undefined orientations
     * are treated as portrait and get the portrait layout.
     */
    public boolean isPortrait() {
        boolean b = true;
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.i("info", "landscape");
            b = false;
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.i("info", "portrait");
        }

        return b;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = null;

        if (!isPortrait()) {
            // 全屏
            getActivity().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            view = inflater.inflate(R.layout.verify_main3, null);
        } else {
            view = inflater.inflate(R.layout.verify_main, null);
        }
        // 数字键 0-9、核销、删除
        btn_num_0 = (Button) view.findViewById(R.id.btn_digit_0);
        btn_num_1 = (Button) view.findViewById(R.id.btn_digit_1);
        btn_num_2 = (Button) view.findViewById(R.id.btn_digit_2);
        btn_num_3 = (Button) view.findViewById(R.id.btn_digit_3);
        btn_num_4 = (Button) view.findViewById(R.id.btn_digit_4);
        btn_num_5 = (Button) view.findViewById(R.id.btn_digit_5);
        btn_num_6 = (Button) view.findViewById(R.id.btn_digit_6);
        btn_num_7 = (Button) view.findViewById(R.id.btn_digit_7);
        btn_num_8 = (Button) view.findViewById(R.id.btn_digit_8);
        btn_num_9 = (Button) view.findViewById(R.id.btn_digit_9);
        btn_num_ok = (Button) view.findViewById(R.id.btn_digit_verify);
        btn_delete = (Button) view.findViewById(R.id.btn_digit_delete);

        tvHistory = (TextView) view.findViewById(R.id.verify_history);

        scan_area = (RelativeLayout) view.findViewById(R.id.verify_scan_layout);
        etVerifyCode = (EditText) view.findViewById(R.id.verify_input_code);
        btn_num_0.setOnClickListener(this);
        btn_num_1.setOnClickListener(this);
        btn_num_2.setOnClickListener(this);
        btn_num_3.setOnClickListener(this);
        btn_num_4.setOnClickListener(this);
        btn_num_5.setOnClickListener(this);
        btn_num_6.setOnClickListener(this);
        btn_num_7.setOnClickListener(this);
        btn_num_8.setOnClickListener(this);
        btn_num_9.setOnClickListener(this);
        btn_num_ok.setOnClickListener(this);
        btn_delete.setOnClickListener(this);
        // The history entry is only clickable in portrait; in landscape the view with this id is
        // found but gets no listener.
        if (isPortrait()) {
            tvHistory.setOnClickListener(this);
        }
        scan_area.setOnClickListener(this);
        // The soft keyboard is suppressed so input comes only from the on-screen digit buttons or
        // a hardware scanner; requesting focus afterwards keeps scanner keystrokes going into this
        // field.
        hideSoftInputMethod(etVerifyCode);
        etVerifyCode.requestFocus();
        etVerifyCode.setOnKeyListener(new View.OnKeyListener() {
            // Tracks whether the scanner trigger key is up; true means the next SYSRQ key-down
            // starts a new scan.
            Boolean SCANREASED = true;

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // On the SYSRQ key-down that starts a scan the field is cleared, so scanned
                // characters replace the old code instead of being appended to it. Returning false
                // lets the EditText still receive every key.
                if (SCANREASED) {
                    if (keyCode == KeyEvent.KEYCODE_SYSRQ
                            && event.getAction() == KeyEvent.ACTION_DOWN) {
                        SCANREASED = false;
                        etVerifyCode.setText(null);
                    }
                } else {
                    if (keyCode == KeyEvent.KEYCODE_SYSRQ
                            && event.getAction() == KeyEvent.ACTION_UP) {
                        // 扫描结束
                        SCANREASED = true;
                    }
                }
                return false;
            }
        });

        fragmentManager = getActivity().getSupportFragmentManager();

        return view;
    }

    public void hideSoftInputMethod(EditText ed) {

        this.getActivity().getWindow()
                .setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        int currentVersion = android.os.Build.VERSION.SDK_INT;

        String methodName = null;

        // API 16 and up exposes setShowSoftInputOnFocus and API 14-15 exposes
        // setSoftInputShownOnFocus; below 14 neither exists and the input type is cleared instead.
        if (currentVersion >= 16) {
            // 4.1
            methodName = "setShowSoftInputOnFocus";

        }
        else if (currentVersion >= 14) {

            // 4.0

            methodName = "setSoftInputShownOnFocus";
        }

        if (methodName == null) {

            ed.setInputType(InputType.TYPE_NULL);

        }
        else {
            Class<EditText> cls = EditText.class;

            java.lang.reflect.Method setShowSoftInputOnFocus;

            try {

                // Calling through reflection lets the same code run on every API level; if the
                // method is missing, the fallback is TYPE_NULL, which also stops the keyboard from
                // appearing.
                setShowSoftInputOnFocus = cls.getMethod(methodName,

                        boolean.class);
                setShowSoftInputOnFocus.setAccessible(true);

                setShowSoftInputOnFocus.invoke(ed, false);

            } catch (NoSuchMethodException e) {
                ed.setInputType(InputType.TYPE_NULL);
                e.printStackTrace();

            } catch (IllegalAccessException e) {

                e.printStackTrace();
            }
            catch (IllegalArgumentException e) {

                e.printStackTrace();
            }
            catch (InvocationTargetException e) {

                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        String verifyCode = etVerifyCode.getText().toString();
        switch (v.getId()) {
            case R.id.btn_digit_0:
                // Manual entry is capped at 12 characters, matching the upper bound checked before
                // verifying. Each digit button follows this same append pattern, keeping the
                // cursor at the end.
                if (verifyCode.length() < 12) {
                    verifyCode += "0";
                    etVerifyCode.setText(verifyCode);
                    etVerifyCode.setSelection(verifyCode.length());
                }
                break;
            case R.id.btn_digit_1:
                if (verifyCode.length() < 12) {
                    verifyCode += "1";
                    etVerifyCode.setText(verifyCode);
                    etVerifyCode.setSelection(verifyCode.length());
                }
                break;
            case R.id.btn_digit_2:
                if (verifyCode.length() < 12) {
                    verifyCode += "2";
                    etVerifyCode.setText(verifyCode);
                    etVerifyCode.setSelection(verifyCode.length());
                }
                break;
            case R.id.btn_digit_3:
                if (verifyCode.length() < 12) {
                    verifyCode += "3";
                    etVerifyCode.setText(verifyCode);
                    etVerifyCode.setSelection(verifyCode.length());
                }
                break;
            case R.id.btn_digit_4:
                if (verifyCode.length() < 12) {
                    verifyCode += "4";
                    etVerifyCode.setText(verifyCode);
                    etVerifyCode.setSelection(verifyCode.length());
                }
                break;
            case R.id.btn_digit_5:
                if (verifyCode.length() < 12) {
                    verifyCode += "5";
                    etVerifyCode.setText(verifyCode);
                    etVerifyCode.setSelection(verifyCode.length());
                }
                break;
            case R.id.btn_digit_6:
                if (verifyCode.length() < 12) {
                    verifyCode += "6";
                    etVerifyCode.setText(verifyCode);
                    etVerifyCode.setSelection(verifyCode.length());
                }
                break;
            case R.id.btn_digit_7:
                if (verifyCode.length() < 12) {
                    verifyCode += "7";
                    etVerifyCode.setText(verifyCode);
                    etVerifyCode.setSelection(verifyCode.length());
                }
                break;
            case R.id.btn_digit_8:
                if (verifyCode.length() < 12) {
                    verifyCode += "8";
                    etVerifyCode.setText(verifyCode);
                    etVerifyCode.setSelection(verifyCode.length());
                }
                break;
            case R.id.btn_digit_9:
                if (verifyCode.length() < 12) {
                    verifyCode += "9";
                    etVerifyCode.setText(verifyCode);
                    etVerifyCode.setSelection(verifyCode.length());
                }
                break;
            case R.id.btn_digit_delete:
                // Only the last character is removed, and the cursor goes to the new end. For
                // example, "1234" becomes "123" with the cursor at 3.
                if (verifyCode.length() > 0) {
                    etVerifyCode.setText(verifyCode.substring(0,
                            verifyCode.length() - 1));
                    etVerifyCode.setSelection(verifyCode.length() - 1);
                }
                break;
            case R.id.btn_digit_verify:
                // A code is accepted only if its length is between 8 and 12 inclusive; otherwise
                // no request is sent.
                if (StringUtils.isEmpty(verifyCode) || verifyCode.length() < 8
                        || verifyCode.length() > 12) {
                    Toast.makeText(getActivity(), "电子票不对哦", Toast.LENGTH_SHORT).show();
                }
                else {
                    verify(verifyCode);
                }
                break;
            case R.id.verify_history:
                // 时时效验页面 -> 核销记录
                Intent historyIntent = new Intent(getActivity(),
                        VerifyHistoryActivity.class);
                startActivity(historyIntent);

                break;
            case R.id.verify_scan_layout:
                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                // CLEAR_TOP reuses an existing capture screen on the back stack instead of
                // stacking another one on top of it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivityForResult(intent, 1211);
                break;
            default:
                break;
        }
    }

    /**
     * A scan routed by Main: isok 0 with the code goes to the verify button like a typed code.
     */
    public void onactivityResultOk(int isok, String code) {
        if (isok == 0 && !StringUtils.isEmpty(code)) {
            etVerifyCode.setText(code);
            etVerifyCode.setSelection(code.length());
            onClick(btn_num_ok);
        }
    }

    /**
     * The query runs on a worker thread and the result goes to a Handler created here on the UI
     * thread. What codes: 1 means success and consumes is filled, 0 means a server error message
     * is in obj, -1 means an AppException is in obj.
     */
    private void verify(final String cardno) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("查询中，请稍后...");
        progressDialog.show();
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // The dialog is dismissed before any branch, so it closes on success, on error and
                // on exception alike.
                progressDialog.dismiss();
                if (msg.what == 1) {
                    // An empty result list only shows a toast; the confirmation screen opens only
                    // when there is at least one item.
                    if (consumes.size() == 0) {
                        Toast.makeText(getActivity(), "没有可消费的电子票",
                                Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Intent verifyConfirmActivity = new Intent(
                                getActivity(), VerifyConfirmActivity.class);
                        Bundle bundle = new Bundle();
                        // The list is passed as Serializable by casting, so the List
                        // implementation returned by getData must itself be serializable.
                        bundle.putSerializable("consumes",
                                (Serializable) consumes);
                        verifyConfirmActivity.putExtras(bundle);
                        startActivity(verifyConfirmActivity);
                    }

                }
                else if (msg.what == 0) {
                    // 核销错误
                    Toast.makeText(getActivity(), msg.obj.toString(),
                            Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(getActivity(), "电子票无效", Toast.LENGTH_SHORT)
                            .show();
                }

                super.handleMessage(msg);
            }
        };

        final Thread thread = new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                GdsConsumeResult entity = null;
                try {
                    AppContext appContext = (AppContext) getActivity()
                            .getApplication();
                    // This blocks on the worker thread. consumes is written here and read in the
                    // Handler; the message sent afterwards orders that write before the read.
                    entity = appContext.getConsumes(cardno);
                    if (entity.isOk()) {
                        msg.what = 1;
                        consumes = entity.getData();
                    }
                    else {
                        msg.what = 0;
                        msg.obj = entity.getErrorMsg();
                    }

                } catch (AppException e) {
                    e.printStackTrace();
                    msg.what = -1;
                    msg.obj = e;
                } finally {

                    // Runs on both success and failure; entity is null if getConsumes threw.
                    LogUtil.saveLog("query code success! to verify:" + entity);
                }
                handler.sendMessage(msg); // 向Handler发送消息,更新UI
                super.run();
            }
        };
        thread.start();
    }
}
