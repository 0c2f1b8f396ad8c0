/*
 * Shows the cashier's settlement figures from the server and submits a settlement with the current
 * time and a remark. getData runs when the view is created and again after each successful submit,
 * so the text shows what the server reports after settling. Both requests run on worker threads
 * and return a Message to the main thread through a Handler: what 1 on success, 0 with the
 * server's errmsg, -1 with the exception.
 */
package com.pridavan.android_verify_app.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pridavan.android_verify_app.AppContext;
import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.common.UIHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * 结账:当前收银员自上次结账以来的收款汇总,确认后提交结账
 */
public class UpAccountFragment extends Fragment {

    private TextView tvInfo;
    private EditText etRemark;
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_up_account, null);
        tvInfo = (TextView) view.findViewById(R.id.tv_account_info);
        etRemark = (EditText) view.findViewById(R.id.et_account_remark);
        view.findViewById(R.id.tv_account_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upData();
            }
        });
        // The figures are fetched each time the view is created; there is no progress dialog, so
        // the text keeps its layout value until the reply arrives.
        getData();
        return view;
    }

    /** 获取结账数据 */
    private void getData() {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    try {
                        // data is a JSON object string, and its five fields are shown one per
                        // line. A missing field throws, which is only logged, so the previous text
                        // stays.
                        JSONObject data = new JSONObject(msg.obj.toString());
                        tvInfo.setText("上次结账:" + data.getString("LastSettleTime") + "\n"
                                + "销售笔数:" + data.getString("SaleCount") + "\n"
                                + "销售金额:" + data.getString("SaleMoney") + "\n"
                                + "退款金额:" + data.getString("RefundMoney") + "\n"
                                + "应交金额:" + data.getString("SettleMoney"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 0) {
                    UIHelper.ToastMessage(getActivity(), msg.obj.toString());
                } else {
                    UIHelper.ToastMessage(getActivity(), "数据加载异常");
                }
            }
        };
        new Thread() {
            public void run() {
                Message msg = new Message();
                try {
                    AppContext ac = AppContext.getAppContext();
                    JSONObject json = new JSONObject(ac.getjiezhangData());
                    // An errcode of 00000 passes the data field on; a reply that is not JSON, or
                    // lacks errcode, becomes what -1.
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

    /** 确认结账,成功后重新获取结账数据 */
    private void upData() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("提交中，请稍后...");
        progressDialog.show();
        // The time and remark are read on the main thread before the worker starts; the time is
        // the device's local clock, to the second.
        final String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        final String remark = etRemark.getText().toString().trim();
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressDialog.dismiss();
                if (msg.what == 1) {
                    UIHelper.ToastMessage(getActivity(), "结账成功");
                    // After a successful settlement the remark is cleared and the figures
                    // reloaded; on failure both stay as they were.
                    etRemark.setText("");
                    getData();
                } else if (msg.what == 0) {
                    UIHelper.ToastMessage(getActivity(), msg.obj.toString());
                } else {
                    UIHelper.ToastMessage(getActivity(), "请求失败，请稍后再试");
                }
            }
        };
        new Thread() {
            public void run() {
                Message msg = new Message();
                try {
                    AppContext ac = AppContext.getAppContext();
                    JSONObject json = new JSONObject(ac.upjiezhangData(time, remark));
                    if (json.getString("errcode").equals("00000")) {
                        msg.what = 1;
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
}
