/*
 * Builds one of six screens, chosen by AppContext.main_type: the default e-ticket keypad for
 * verifying a code, or the search, sale, rent, return and refund screens. Every server call runs
 * on a worker thread and reports to a Handler created on the calling thread, using what 1 for
 * success, 0 for a server error message in obj and -1 for an exception; each handler stops early
 * once the fragment is detached. The shared list holds the goods of whichever module is active,
 * and in sale mode data is the cart, rebuilt from list as the beans with a non-zero count. The
 * search, rent and return modes create an RFCardReaderSample that searches only while the fragment
 * is resumed and hands each card number to the module's next step. Scanner results come back
 * through onactivityResultOk, which routes them by main_type.
 */
package com.pridavan.android_verify_app.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridavan.android_verify_app.AppContext;
import com.pridavan.android_verify_app.AppException;
import com.pridavan.android_verify_app.LogUtil;
import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.adapter.BackAdapter;
import com.pridavan.android_verify_app.adapter.BackMoneyAdapter;
import com.pridavan.android_verify_app.adapter.RentAdapter;
import com.pridavan.android_verify_app.adapter.SaleAdapter;
import com.pridavan.android_verify_app.bean.CardBean;
import com.pridavan.android_verify_app.bean.CardEntity;
import com.pridavan.android_verify_app.bean.GdsConsume;
import com.pridavan.android_verify_app.bean.GdsConsumeResult;
import com.pridavan.android_verify_app.bean.GoodesBean;
import com.pridavan.android_verify_app.card.RFCardReaderSample;
import com.pridavan.android_verify_app.common.CommUtil;
import com.pridavan.android_verify_app.common.StringUtils;
import com.pridavan.android_verify_app.common.UIHelper;
import com.pridavan.android_verify_app.dialog.LoginDialog;
import com.pridavan.android_verify_app.dialog.PaySelectDialog;
import com.pridavan.android_verify_app.view.MyGridview;
import com.pridavan.android_verify_app.view.MyListView;
import com.jx.util.SpFile;
import com.landicorp.android.eptapi.DeviceService;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// 横屏也有一部分布局
public class VerifyFragment extends Fragment implements
        View.OnClickListener {

    /**
     * Keypad buttons 0–9 plus verify and delete are bound only by the verify layouts; the other
     * module screens return before they are looked up.
     */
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

    /**
     * Holds the code being typed or scanned; onClick re-reads its text on every press, so the
     * field itself is the only copy of the code.
     */
    private EditText etVerifyCode;

    private FragmentManager fragmentManager;

    /**
     * Written by the worker thread in verify() just before it sends message 1, then read by that
     * message's handler and passed on as a Serializable extra.
     */
    private List<GdsConsume> consumes;

    /**
     * Shared by verify and salePay: each call replaces it, and the reply handler dismisses
     * whatever dialog the field holds when the reply arrives.
     */
    private ProgressDialog progressDialog;

    private String TAG = "VerifyFragment";

    /**
     * Returns false only for landscape; portrait and any other orientation value count as
     * portrait. It is checked twice in onCreateView, once to pick the layout and once to decide
     * whether history gets a listener.
     */
    public boolean isPortrait() {
        boolean portrait = true;
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.i("info", "landscape");
            portrait = false;
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.i("info", "portrait");
        }

        return portrait;
    }

    /**
     * Modes 2 to 6 return the view from their own init method and never reach the keypad wiring
     * below. Only the default verify mode inflates verify_main3 or verify_main.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = null;

        // 核验("1")以外的模块各有界面
        if (AppContext.main_type.equals("2")) {
            return initSearch(inflater);
        } else if (AppContext.main_type.equals("3")) {
            return initSale(inflater);
        } else if (AppContext.main_type.equals("4")) {
            return initRent(inflater);
        } else if (AppContext.main_type.equals("5")) {
            return initBack(inflater);
        } else if (AppContext.main_type.equals("6")) {
            return initBackMoney(inflater);
        }

        // Landscape also sets the fullscreen flag on the hosting activity's window, not just on
        // this fragment's view.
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
        // Only the portrait layout's history view gets a listener; in landscape the view is still
        // looked up but does nothing when tapped.
        if (isPortrait()) {
            tvHistory.setOnClickListener(this);
        }
        scan_area.setOnClickListener(this);
        // Stops the soft keyboard but keeps focus in the field, so key events from the scan key
        // land in the EditText and digits still come from the on-screen keypad.
        hideSoftInputMethod(etVerifyCode);
        etVerifyCode.requestFocus();
        // A hardware scan announces itself with KEYCODE_SYSRQ: the first SYSRQ down clears the
        // field so a new scan does not append to the old code, and the flag then ignores every key
        // until SYSRQ up. Repeated SYSRQ down events while the key is held therefore do not clear
        // the field again mid-scan. Returning false leaves every key to the EditText, so scanned
        // characters are still typed in normally.
        etVerifyCode.setOnKeyListener(new View.OnKeyListener() {
            // True between scans, false while the scan key is held; it lives in this one listener
            // object.
            Boolean SCANREASED = true;

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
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

    /**
     * Keeps the EditText focusable and editable but stops focus from raising the soft keyboard. On
     * API 16 and up and on 14–15 it calls the version's focus-keyboard setter by reflection with
     * false. Below 14, or if the method is missing, it sets TYPE_NULL input, which also keeps the
     * IME away.
     */
    public void hideSoftInputMethod(EditText ed) {

        // The window flag only affects the keyboard state when the window gains focus; the
        // per-view call below covers taps on the field itself.
        this.getActivity().getWindow()
                .setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        int currentVersion = android.os.Build.VERSION.SDK_INT;

        String methodName = null;

        if (currentVersion >= 16) {
            // 4.1
            methodName = "setShowSoftInputOnFocus";

        }
        else if (currentVersion >= 14) {

            // 4.0

            methodName = "setSoftInputShownOnFocus";
        }

        // Null only when SDK_INT is below 14, since neither branch above set a name.
        if (methodName == null) {

            ed.setInputType(InputType.TYPE_NULL);

        }
        else {
            Class<EditText> cls = EditText.class;

            java.lang.reflect.Method setShowSoftInputOnFocus;

            try {

                setShowSoftInputOnFocus = cls.getMethod(methodName,

                        boolean.class);
                setShowSoftInputOnFocus.setAccessible(true);

                setShowSoftInputOnFocus.invoke(ed, false);

            } catch (NoSuchMethodException e) {
                // Only a missing method falls back to TYPE_NULL; the other reflection failures
                // below are only logged and leave the field's keyboard behaviour as it was.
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

    /**
     * Each press reads the whole field, edits the local copy and writes it back with the cursor
     * moved to the end, so the cursor never sits mid-code.
     */
    @Override
    public void onClick(View v) {
        String verifyCode = etVerifyCode.getText().toString();
        switch (v.getId()) {
            case R.id.btn_digit_0:
                // Digits append only while the code is shorter than 12; for example an
                // 11-character code takes one more digit, and a 12-character code ignores further
                // digit presses.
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
                // Delete removes the last character and does nothing on an empty field. The
                // selection uses the old length minus one, which equals the new length.
                if (verifyCode.length() > 0) {
                    etVerifyCode.setText(verifyCode.substring(0,
                            verifyCode.length() - 1));
                    etVerifyCode.setSelection(verifyCode.length() - 1);
                }
                break;
            case R.id.btn_digit_verify:
                // Only codes of 8 to 12 characters are sent: 7 digits shows the toast, 8 to 12
                // call verify. Scanned codes reach this same check through onactivityResultOk.
                if (StringUtils.isEmpty(verifyCode) || verifyCode.length() < 8
                        || verifyCode.length() > 12) {
                    Toast.makeText(getActivity(), "电子票不对哦", Toast.LENGTH_SHORT).show();
                }
                else {
                    verify(verifyCode);
                }
                break;
            // Reached only in portrait, since only the portrait layout registers this view.
            case R.id.verify_history:
                // 时时效验页面 -> 核销记录
                Intent historyIntent = new Intent(getActivity(),
                        VerifyHistoryActivity.class);
                startActivity(historyIntent);

                break;
            case R.id.verify_scan_layout:
                // The scanner is started from the activity rather than the fragment, so its result
                // goes to the activity, which passes it back via onactivityResultOk. Every scan
                // launch in this fragment uses request code 1211, and the receiving side tells
                // them apart by main_type and isSaomaPay.
                Intent intent = new Intent(getActivity(), CaptureActivity.class);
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
        // A result is used only when isok is 0 and the code is non-empty; anything else is
        // ignored. In sale mode isSaomaPay decides whether the code pays for the cart or adds a
        // product by barcode.
        if (isok == 0 && !StringUtils.isEmpty(code) && AppContext.main_type.equals("3")) {
            // 销售:付款码或商品条码
            if (isSaomaPay)
                salePay(code);
            else
                addGoods(code);
        } else if (isok == 0 && !StringUtils.isEmpty(code) && AppContext.main_type.equals("6")) {
            // In refund mode the scanned order number is shown in the field and looked up at once,
            // with no press on the search button.
            etOrder.setText(code);
            searchOrder(code);
        } else if (isok == 0 && !StringUtils.isEmpty(code)) {
            etVerifyCode.setText(code);
            etVerifyCode.setSelection(code.length());
            onClick(btn_num_ok);
        }
    }

    /**
     * Shows a progress dialog, asks AppContext.getConsumes for the code on a worker thread, and on
     * the main thread either opens VerifyConfirmActivity with the list, shows the server's error
     * text, or shows a generic invalid-ticket toast for an AppException.
     */
    private void verify(final String cardno) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("查询中，请稍后...");
        progressDialog.show();
        // Created without a Looper, so it runs handleMessage on the thread that called verify,
        // which is the click and scan-result path.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // A screen left meanwhile has no activity, and its dialog's window is gone.
                if (!isAdded()) {
                    return;
                }
                progressDialog.dismiss();
                if (msg.what == 1) {
                    // A successful reply with an empty list means the code was accepted but has
                    // nothing left to consume.
                    if (consumes.size() == 0) {
                        Toast.makeText(getActivity(), "没有可消费的电子票",
                                Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Intent verifyConfirmActivity = new Intent(
                                getActivity(), VerifyConfirmActivity.class);
                        Bundle bundle = new Bundle();
                        // The cast needs the list object returned by getData to be Serializable at
                        // run time, or putSerializable fails with a ClassCastException.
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
                    // The -1 case carries the exception in obj, but only a generic message is
                    // shown.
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
                // Stays null if getConsumes throws, so the finally block then logs a null entity.
                GdsConsumeResult entity = null;
                try {
                    // The AppContext is taken from the hosting activity's Application object on
                    // the worker thread.
                    AppContext appContext = (AppContext) getActivity()
                            .getApplication();
                    entity = appContext.getConsumes(cardno);
                    // isOk picks between keeping the data for the handler and passing the server's
                    // error message.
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

                    // Runs after success, error reply and AppException alike, before the message
                    // is sent.
                    LogUtil.saveLog("query code success! to verify:" + entity);
                }
                // Exactly one message is sent per call, carrying the what and obj chosen above.
                handler.sendMessage(msg); // 向Handler发送消息,更新UI
                super.run();
            }
        };
        thread.start();
    }

    // ------------------------------------------------ 查询(2) 销售(3) 租赁(4) 退货(5) 退款(6)

    /** SearchMemberInfoActivity 选中客户后发出的广播 */
    private BroadcastReceiver memberReceiver;
    /**
     * Created by initCard in search, rent and return modes; in other modes it stays null, which
     * onResume and onPause check.
     */
    private RFCardReaderSample rfCardSample;
    /**
     * Number of the last card read successfully; the empty string means no card yet, which the
     * rent confirm button refuses.
     */
    private String cardId = "";
    private TextView tvCard;
    private TextView tvCardInfo;
    private TextView tvGuideInfo;
    /** 销售:商品;租赁:可租商品;退货:未归还的租赁;退款:订单可退的商品 */
    private ArrayList<GoodesBean> list = new ArrayList<GoodesBean>();
    /** 销售:购物车 */
    private ArrayList<GoodesBean> data = new ArrayList<GoodesBean>();
    private BaseAdapter gvAdapter;
    private BaseAdapter lvAdapter;
    private ListView lvView;
    private TextView tvAllNum;
    private TextView tvAllPrice;
    /**
     * Set true when the pay dialog chooses a scan payment (type 1 or 2) and false when the product
     * scan icon is tapped; the next sale-mode scan result is routed by it.
     */
    private boolean isSaomaPay = false;
    /**
     * Set by the pay dialog just before salePay reads it: "1" for type 3, the dialog's id for type
     * 4, and "8" or "7" for types 1 and 2.
     */
    private String payType = "";
    private EditText etOrder;
    /**
     * Order number of the last lookup that succeeded; each lookup reply first resets it, so refund
     * confirm is refused after a failed lookup.
     */
    private String transaction = "";
    private CheckBox cbDeposit;
    private CheckBox cbRent;

    /** 查询:刷卡查余额,导游/客户签到信息 */
    private View initSearch(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_search, null);
        tvCard = (TextView) view.findViewById(R.id.tv_yue);
        tvCardInfo = (TextView) view.findViewById(R.id.tv_search_card);
        tvGuideInfo = (TextView) view.findViewById(R.id.tv_search_info);
        view.findViewById(R.id.tv_search_guide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LoginDialog(getActivity(), new LoginDialog.onHttpCallBack() {
                    @Override
                    public void onClick(int type, String content) {
                        searchGuide(type, content);
                    }

                    @Override
                    public void onCancle() {
                    }
                });
            }
        });
        memberReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing data extra defaults to 0 and is ignored; only data 1 with a cid
                // triggers the lookup.
                if (intent.getIntExtra("data", 0) == 1) {
                    searchGuide(4, intent.getStringExtra("cid"));
                }
            }
        };
        // The action string is this class's full name, so the sender must use exactly that action.
        // It is registered on the activity, which is why onDestroyView unregisters it.
        getActivity().registerReceiver(memberReceiver, new IntentFilter("com.pridavan.android_verify_app.ui.VerifyFragment"));
        initCard();
        return view;
    }

    /** 销售:商品格子加入购物车,扫码加商品,结算或挂单 */
    private View initSale(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_sale, null);
        GridView gvView = (MyGridview) view.findViewById(R.id.gv_sale);
        lvView = (MyListView) view.findViewById(R.id.lv_sale);
        tvAllNum = (TextView) view.findViewById(R.id.tv_sale_allNum);
        tvAllPrice = (TextView) view.findViewById(R.id.tv_sale_allPrice);
        // The grid adapter (mode 1) and the cart adapter (mode 2) show the same GoodesBean
        // objects, so a count changed through one shows in the other after a notify.
        gvAdapter = new BackMoneyAdapter(list, getActivity(), 1, null);
        // 购物车与商品格子是同一批商品:数量、库存在 list 中同步
        lvAdapter = new BackMoneyAdapter(data, getActivity(), 2, new BackMoneyAdapter.Onclick() {
            @Override
            public void list(List<GoodesBean> goods) {
                showTotal();
            }

            @Override
            public void reduce(String pid) {
                for (int i = 0; i < list.size(); i++) {
                    if (pid.equals(list.get(i).getId())) {
                        list.get(i).setNum(list.get(i).getNum() - 1);
                        list.get(i).setStock(list.get(i).getStock() + 1);
                    }
                }
                gvAdapter.notifyDataSetChanged();
            }

            @Override
            public void delete(String pid, int number) {
                for (int i = 0; i < list.size(); i++) {
                    if (pid.equals(list.get(i).getId())) {
                        list.get(i).setNum(0);
                        list.get(i).setStock(list.get(i).getStock() + number);
                    }
                }
                gvAdapter.notifyDataSetChanged();
            }

            @Override
            public void add(String pid) {
                for (int i = 0; i < list.size(); i++) {
                    if (pid.equals(list.get(i).getId())) {
                        list.get(i).setNum(list.get(i).getNum() + 1);
                        list.get(i).setStock(list.get(i).getStock() - 1);
                    }
                }
                gvAdapter.notifyDataSetChanged();
            }
        });
        gvView.setAdapter(gvAdapter);
        lvView.setAdapter(lvAdapter);
        gvView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid taps go through addGoods(GoodesBean), which applies the stock rule before
                // counting.
                addGoods(list.get(position));
            }
        });
        view.findViewById(R.id.iv_sale_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared so the scan that returns is read as a product barcode rather than a
                // payment code.
                isSaomaPay = false;
                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                getActivity().startActivityForResult(intent, 1211);
            }
        });
        view.findViewById(R.id.tv_sale_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both checkout and holding an order need at least one item in the cart.
                if (data.size() == 0) {
                    UIHelper.ToastMessage(getActivity(), "请添加商品");
                } else
                    new PaySelectDialog(getActivity(), new PaySelectDialog.onHttpCallBack() {
                        @Override
                        public void onClick(int type, String id) {
                            // Types 3 and 4 pay at once with "-1" as the code, since no code is
                            // scanned. Types 1 and 2 set the pay type and open the scanner;
                            // salePay then runs from onactivityResultOk with the scanned code. Any
                            // other type does nothing.
                            if (type == 3) {
                                payType = "1";
                                salePay("-1");
                            } else if (type == 4) {
                                payType = id;
                                salePay("-1");
                            } else if (type == 1 || type == 2) {
                                isSaomaPay = true;
                                payType = type == 1 ? "8" : "7";
                                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                                getActivity().startActivityForResult(intent, 1211);
                            }
                        }
                    });
            }
        });
        // 挂单:监督卡、门票编码或身份证下的订单,之后按订单号支付
        view.findViewById(R.id.tv_sale_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (data.size() == 0) {
                    UIHelper.ToastMessage(getActivity(), "请添加商品");
                } else
                    new LoginDialog(getActivity(), new LoginDialog.onHttpCallBack() {
                        @Override
                        public void onClick(int type, String content) {
                            // The dialog's type and content name whose order this becomes, and
                            // creatOrder sends them with the cart.
                            creatOrder(type, content);
                        }

                        @Override
                        public void onCancle() {
                        }
                    });
            }
        });
        // Loaded after both adapters exist, because the reply handler ends in showCart, which
        // notifies both of them.
        getGoods();
        return view;
    }

    /** 租赁:选可租商品与件数,刷卡租出 */
    private View initRent(LayoutInflater inflater) {
        // list holds the rentable goods; the adapter reports each change through data, and confirm
        // needs both a card and at least one unit chosen.
        View view = inflater.inflate(R.layout.fragment_rent, null);
        tvCard = (TextView) view.findViewById(R.id.tv_rent_card);
        tvAllPrice = (TextView) view.findViewById(R.id.tv_rent_allPrice);
        lvView = (ListView) view.findViewById(R.id.lv_rent);
        lvAdapter = new RentAdapter(list, getActivity(), new RentAdapter.Onclick() {
            @Override
            public void data(String price, List<GoodesBean> goods) {
                // Each line is (rent + deposit) × count, rounded, then the sum is rounded again;
                // for example rent 5, deposit 20 and count 2 give 50.0.
                double all = 0;
                for (int i = 0; i < goods.size(); i++) {
                    all = all + CommUtil.round((Double.parseDouble(goods.get(i).getRentmoney())
                            + Double.parseDouble(goods.get(i).getDepositmoney())) * goods.get(i).getNum());
                }
                tvAllPrice.setText(CommUtil.round(all) + "");
            }
        });
        lvView.setAdapter(lvAdapter);
        view.findViewById(R.id.tv_rent_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is repeated once per unit; for example A with count 2 and B with count 1
                // give "A,A,B".
                String ids = "";
                for (int i = 0; i < list.size(); i++) {
                    for (int j = 0; j < list.get(i).getNum(); j++) {
                        ids += (ids.equals("") ? "" : ",") + list.get(i).getId();
                    }
                }
                // The card is checked first, so with no card and no goods only the card prompt
                // appears.
                if (cardId.equals("")) {
                    UIHelper.ToastMessage(getActivity(), "请刷卡");
                } else if (ids.equals("")) {
                    UIHelper.ToastMessage(getActivity(), "请选择租赁商品");
                } else {
                    startRent(ids);
                }
            }
        });
        // Goods load now; the reader is only created here and starts searching in onResume.
        getRentNobuyGoods();
        initCard();
        return view;
    }

    /** 退货:刷卡列出未归还的租赁,勾选归还,按选择退押金/租金 */
    private View initBack(LayoutInflater inflater) {
        // list is filled only after a card read, with the card's unreturned rentals; confirm joins
        // the ids of checked rows, each once, and the deposit and rent boxes are read when
        // sending.
        View view = inflater.inflate(R.layout.fragment_back, null);
        tvCard = (TextView) view.findViewById(R.id.tv_back_card);
        lvView = (ListView) view.findViewById(R.id.lv_back);
        cbDeposit = (CheckBox) view.findViewById(R.id.cb_back_deposit);
        cbRent = (CheckBox) view.findViewById(R.id.cb_back_rent);
        view.findViewById(R.id.tv_back_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, checked rows with ids 11 and 12 give "11,12"; unchecked rows are
                // skipped.
                String ids = "";
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).isChecked()) {
                        ids += (ids.equals("") ? "" : ",") + list.get(i).getId();
                    }
                }
                if (ids.equals("")) {
                    UIHelper.ToastMessage(getActivity(), "请选择归还的商品");
                } else {
                    sureBack(ids);
                }
            }
        });
        initCard();
        return view;
    }

    /** 退款:按订单号(输入或扫码)列出可退商品,选退款数量后退款 */
    private View initBackMoney(LayoutInflater inflater) {
        // The order number, typed or scanned, goes to searchOrder, which fills list with stock set
        // to the refundable count. The adapter (mode 4) changes counts, and its list callback
        // recomputes the total through backMoney.
        View view = inflater.inflate(R.layout.fragment_back_money, null);
        etOrder = (EditText) view.findViewById(R.id.et_back_money);
        tvAllPrice = (TextView) view.findViewById(R.id.tv_back_money_allPrice);
        lvView = (ListView) view.findViewById(R.id.lv_back_money);
        lvAdapter = new SaleAdapter(list, getActivity(), 4, new SaleAdapter.Onclick() {
            @Override
            public void reduce(String id) {
                // Refund counts change only num; stock keeps the refundable maximum loaded from
                // the order.
                for (int i = 0; i < list.size(); i++) {
                    if (id.equals(list.get(i).getId())) {
                        list.get(i).setNum(list.get(i).getNum() - 1);
                    }
                }
            }

            @Override
            public void add(String id) {
                for (int i = 0; i < list.size(); i++) {
                    if (id.equals(list.get(i).getId())) {
                        list.get(i).setNum(list.get(i).getNum() + 1);
                    }
                }
            }

            @Override
            public void delete(String id, int num) {
            }

            @Override
            public void list(List<GoodesBean> goods) {
                tvAllPrice.setText(CommUtil.round(backMoney()) + "");
            }
        });
        lvView.setAdapter(lvAdapter);
        view.findViewById(R.id.iv_back_money_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                getActivity().startActivityForResult(intent, 1211);
            }
        });
        view.findViewById(R.id.tv_back_money_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text is both checked and sent, so leading or trailing spaces never
                // reach the lookup.
                if (etOrder.getText().toString().trim().equals("")) {
                    UIHelper.ToastMessage(getActivity(), "请输入订单号");
                } else {
                    searchOrder(etOrder.getText().toString().trim());
                }
            }
        });
        view.findViewById(R.id.tv_back_money_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refund needs a successful lookup first and a non-zero total, so selecting
                // nothing is refused.
                if (transaction.equals("")) {
                    UIHelper.ToastMessage(getActivity(), "请输入订单号");
                } else if (backMoney() == 0) {
                    UIHelper.ToastMessage(getActivity(), "请选择退款数量");
                } else {
                    sureBackMoney();
                }
            }
        });
        return view;
    }

    /**
     * Sums price × count over list, rounding each line with CommUtil.round; for example 12.5 × 2
     * and 3 × 1 give 25 + 3 = 28. It is 0 when no count is set, which the confirm button checks,
     * and a non-numeric price throws NumberFormatException.
     */
    private double backMoney() {
        double price = 0;
        for (int i = 0; i < list.size(); i++) {
            price = price + CommUtil.round(Double.parseDouble(list.get(i).getPrice()) * list.get(i).getNum());
        }
        return price;
    }

    /** 读卡(在 onResume 寻卡):读到的卡号按模块查余额(查询)、记下(租赁)、列出未归还的租赁(退货) */
    private void initCard() {
        // The anonymous subclass supplies two callbacks: after a device service crash it logs in
        // again and retries after one second; for each read it either retries on "error" or stops
        // searching and passes the card on.
        rfCardSample = new RFCardReaderSample(getActivity()) {
            @Override
            protected void onDeviceServiceCrash() {
                try {
                    // A failed login is only logged; the delayed retry is scheduled either way.
                    DeviceService.login(getActivity());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                searchCardLater();
            }

            @Override
            protected void displayRFCardInfo(String cardInfo) {
                if (cardInfo.equals("error")) {
                    UIHelper.ToastMessage(context, "读卡错误，请重试");
                    searchCardLater();
                } else {
                    // Searching stops after one good read, so a card is taken once until the next
                    // onResume restarts the search.
                    rfCardSample.stopSearch();
                    cardId = cardInfo;
                    // Search mode queries the balance, rent mode only shows the number for the
                    // confirm step, and return mode lists the card's unreturned rentals.
                    if (AppContext.main_type.equals("2")) {
                        searchIC();
                    } else if (AppContext.main_type.equals("4")) {
                        tvCard.setText("卡号:" + cardId);
                    } else if (AppContext.main_type.equals("5")) {
                        tvCard.setText("卡号:" + cardId);
                        getRentGoods();
                    }
                }
            }
        };
    }

    /**
     * Waits one second on a new thread and searches again; used after read errors and service
     * crashes. Any exception here, interruption included, is logged and ends the retry.
     */
    private void searchCardLater() {
        new Thread() {
            public void run() {
                try {
                    sleep(1000);
                    rfCardSample.searchCard();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Searching runs only between onResume and onPause, so the reader is released whenever the
        // screen is in the background.
        if (rfCardSample != null)
            rfCardSample.searchCard();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (rfCardSample != null)
            rfCardSample.stopSearch();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only search mode sets memberReceiver, so the other modes skip this.
        if (memberReceiver != null)
            getActivity().unregisterReceiver(memberReceiver);
    }

    /**
     * 接口请求的公共写法:在子线程调用 call,errcode 为 "00000" 时 what=1、obj 为 data,否则 what=0、obj 为 errmsg,
     * 异常 what=-1
     */
    private abstract class Request extends Thread {
        private final Handler handler;

        Request(Handler handler) {
            this.handler = handler;
        }

        /**
         * Returns the raw response text; any exception it throws, or a JSON parse failure, ends up
         * as what -1.
         */
        abstract String call(AppContext ac) throws Exception;

        public void run() {
            Message msg = new Message();
            try {
                // Both errcode and the data or errmsg key must be present, since org.json
                // getString throws when a key is missing; such a reply is reported as -1.
                JSONObject json = new JSONObject(call(AppContext.getAppContext()));
                if (json.getString("errcode").equals("00000")) {
                    msg.what = 1;
                    // Taken with getString, so an array or object arrives as its JSON text, which
                    // the handlers parse again.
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
    }

    /** 查卡余额 */
    private void searchIC() {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!isAdded()) {
                    return;
                }
                // The CardBean comes from the entity's data; an error reply resets the display to
                // the swipe prompt and clears the old card details.
                if (msg.what == 1) {
                    CardBean card = (CardBean) msg.obj;
                    tvCard.setText("余额:¥" + card.getTotalBalancePrices());
                    tvCardInfo.setText("卡号:" + card.getOneCardId() + "\n"
                            + "姓名:" + card.getContactsUserName() + "\n"
                            + "电话:" + card.getContactsPhone() + "\n"
                            + "累计充值:¥" + card.getTotalRechargePrices() + "\n"
                            + "累计消费:¥" + card.getTotalConsumptionPrices());
                } else if (msg.what == 0) {
                    tvCard.setText("请刷卡");
                    tvCardInfo.setText("");
                    UIHelper.ToastMessage(getActivity(), msg.obj.toString());
                } else {
                    UIHelper.ToastMessage(getActivity(), "查询失败，请稍后再试");
                }
            }
        };
        new Thread() {
            public void run() {
                Message msg = new Message();
                try {
                    AppContext ac = AppContext.getAppContext();
                    // Sends the user id stored under "id" together with the card number just read.
                    CardEntity entity = ac.searchIC(SpFile.getString("id"), cardId);
                    if ("00000".equals(entity.getErrcode())) {
                        msg.what = 1;
                        msg.obj = entity.getData();
                    } else {
                        msg.what = 0;
                        msg.obj = entity.getErrmsg();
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

    /** 导游签到信息:1 监督卡 2 门票编码 3 身份证 4 客户编号 */
    private void searchGuide(final int type, final String content) {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!isAdded()) {
                    return;
                }
                if (msg.what == 1) {
                    try {
                        // Each record is added as a five-line block; an empty array gives empty
                        // text. Text is set only after the loop, so a bad record leaves the
                        // earlier display unchanged.
                        JSONArray ja = new JSONArray(msg.obj.toString());
                        String str = "";
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo = ja.getJSONObject(i);
                            str += "导游:" + jo.getString("GuideName") + "  " + jo.getString("GuidePhone") + "\n"
                                    + "旅行社:" + jo.getString("CustomerName") + "\n"
                                    + "监督卡:" + jo.getString("SupervisionCard") + "\n"
                                    + "人数:" + jo.getString("PeopleNum") + "\n"
                                    + "签到时间:" + jo.getString("SignTime") + "\n";
                        }
                        tvGuideInfo.setText(str);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 0) {
                    tvGuideInfo.setText(msg.obj.toString());
                } else {
                    UIHelper.ToastMessage(getActivity(), "查询失败，请稍后再试");
                }
            }
        };
        // Only call is supplied; Request does the parsing and the message codes.
        new Request(handler) {
            String call(AppContext ac) throws Exception {
                return ac.getDJinfo(type, content);
            }
        }.start();
    }

    /** 销售的商品(不含租赁商品) */
    private void getGoods() {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!isAdded()) {
                    return;
                }
                if (msg.what == 1) {
                    // The old beans, with their cart counts, are dropped and list is refilled with
                    // freshly parsed beans; showCart then rebuilds the cart from them, which is
                    // why payment and held orders call this afterwards. A bad record stops the
                    // loop, keeping the records before it.
                    list.clear();
                    try {
                        JSONArray ja = new JSONArray(msg.obj.toString());
                        for (int i = 0; i < ja.length(); i++) {
                            list.add(goodes(ja.getJSONObject(i)));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    showCart();
                } else if (msg.what == 0) {
                    UIHelper.ToastMessage(getActivity(), msg.obj.toString());
                } else {
                    UIHelper.ToastMessage(getActivity(), "数据加载异常");
                }
            }
        };
        new Request(handler) {
            String call(AppContext ac) throws Exception {
                return ac.getGoods(0);
            }
        }.start();
    }

    /**
     * Maps one product record; a missing key or a non-integer P_StockCount throws, and the
     * callers' catch blocks handle that.
     */
    private GoodesBean goodes(JSONObject jo) throws Exception {
        GoodesBean bean = new GoodesBean();
        bean.setId(jo.getString("P_id"));
        bean.setName(jo.getString("P_Name"));
        bean.setPrice(jo.getString("PGP_SubPrice"));
        bean.setStock(Integer.valueOf(jo.getString("P_StockCount")));
        bean.setValue(jo.getString("PM_VALUE"));
        bean.setPL_Stock(jo.getString("PL_Stock"));
        bean.setPGP_SubBarcode(jo.getString("PGP_SubBarcode"));
        return bean;
    }

    /** 加一件:库存不限(PL_Stock "0")或还有库存 */
    private void addGoods(GoodesBean bean) {
        // For example, stock 3 gives count +1 and stock 2; stock 0 is refused unless PL_Stock is
        // "0", where the count still rises and stock becomes -1.
        if ("0".equals(bean.getPL_Stock()) || bean.getStock() != 0) {
            bean.setNum(bean.getNum() + 1);
            bean.setStock(bean.getStock() - 1);
            showCart();
        } else {
            UIHelper.ToastMessage(getActivity(), "库存数量不足");
        }
    }

    /** 扫到的条码:对应的商品加一件 */
    private void addGoods(final String code) {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!isAdded()) {
                    return;
                }
                if (msg.what == 1) {
                    try {
                        // Only the first record of the reply is used; an empty array throws here
                        // and shows the not-found toast.
                        GoodesBean bean = goodes(new JSONArray(msg.obj.toString()).getJSONObject(0));
                        // If the id is already in list, that existing bean is used so the count
                        // grows on the grid's own object; otherwise the new bean is appended to
                        // the grid.
                        for (int i = 0; i < list.size(); i++) {
                            if (bean.getId().equals(list.get(i).getId())) {
                                bean = list.get(i);
                            }
                        }
                        if (!list.contains(bean)) {
                            list.add(bean);
                        }
                        addGoods(bean);
                    } catch (Exception e) {
                        e.printStackTrace();
                        UIHelper.ToastMessage(getActivity(), "未查询到商品");
                    }
                } else if (msg.what == 0) {
                    UIHelper.ToastMessage(getActivity(), msg.obj.toString());
                } else {
                    UIHelper.ToastMessage(getActivity(), "查询失败，请稍后再试");
                }
            }
        };
        new Request(handler) {
            String call(AppContext ac) throws Exception {
                // Passes 0 as the second argument, as getGoods(0) does.
                return ac.getGoodsFromQRcode(code, 0);
            }
        }.start();
    }

    /** 购物车为选了数量的商品 */
    private void showCart() {
        data.clear();
        for (int i = 0; i < list.size(); i++) {
            // Keeps the order of list, so the cart lists items in grid order; any non-zero count
            // is included.
            if (list.get(i).getNum() != 0) {
                data.add(list.get(i));
            }
        }
        showTotal();
        // Both adapters are notified, since counts and stock in the grid changed too.
        gvAdapter.notifyDataSetChanged();
        lvAdapter.notifyDataSetChanged();
    }

    /**
     * Counts units and adds each line's rounded price × count, then rounds the total; for example
     * 2 × 3.5 and 1 × 10 give 3 units and 17.0.
     */
    private void showTotal() {
        int num = 0;
        double price = 0;
        for (int i = 0; i < data.size(); i++) {
            num += data.get(i).getNum();
            price = price + CommUtil.round(Double.parseDouble(data.get(i).getPrice()) * data.get(i).getNum());
        }
        tvAllNum.setText(num + "");
        tvAllPrice.setText(CommUtil.round(price) + "");
    }

    /** 支付购物车:成功后打印小票,重新取商品(库存已减) */
    private void salePay(final String code) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("支付中，请稍后...");
        progressDialog.show();
        // A new list is made now, so the request and the receipt use the cart's beans as taken at
        // payment time even if data is rebuilt while waiting.
        final ArrayList<GoodesBean> goods = new ArrayList<GoodesBean>(data);
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!isAdded()) {
                    return;
                }
                progressDialog.dismiss();
                if (msg.what == 1) {
                    UIHelper.ToastMessage(getActivity(), "消费成功");
                    AppContext ac = (AppContext) getActivity().getApplicationContext();
                    // A receipt is printed only when printing is on; its total is read from
                    // tvAllPrice when the reply arrives.
                    if (ac.isPrintOn()) {
                        String str = "订单号:" + msg.obj + "\n" +
                                "工号:" + SpFile.getString("id") + "\n";
                        for (int i = 0; i < goods.size(); i++) {
                            str += goods.get(i).getName() + "      x" + goods.get(i).getNum() + "      ¥" +
                                    CommUtil.round(Double.parseDouble(goods.get(i).getPrice()) * goods.get(i).getNum()) + "\n";
                        }
                        str += "合计:¥" + tvAllPrice.getText() + "\n" +
                                "交易时间:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\n";
                        AppContext.getAppContext().printText("                 电子票务凭证\n" +
                                "---------------------------\n\n" +
                                str +
                                "---------------------------\n" +
                                "        备注:请妥善保管打印凭证\n");
                    }
                    // Reloading rebuilds list from the server, which empties the cart and shows
                    // updated stock.
                    getGoods();
                } else if (msg.what == 0) {
                    UIHelper.ToastMessage(getActivity(), msg.obj.toString());
                } else {
                    UIHelper.ToastMessage(getActivity(), "请求失败，请稍后再试");
                }
            }
        };
        new Request(handler) {
            String call(AppContext ac) throws Exception {
                // code is "-1" for the payments chosen without a scan; the last argument is always
                // "0" here.
                return ac.saomaPay(goods, code, payType, "0");
            }
        }.start();
    }

    /** 挂单 */
    private void creatOrder(final int type, final String content) {
        final ArrayList<GoodesBean> goods = new ArrayList<GoodesBean>(data);
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!isAdded()) {
                    return;
                }
                if (msg.what == 1) {
                    try {
                        // If Old_Id cannot be read, only the toast is lost; the goods still
                        // reload.
                        UIHelper.ToastMessage(getActivity(), "挂单成功，订单号:" + new JSONObject(msg.obj.toString()).getString("Old_Id"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    getGoods();
                } else if (msg.what == 0) {
                    UIHelper.ToastMessage(getActivity(), msg.obj.toString());
                } else {
                    UIHelper.ToastMessage(getActivity(), "请求失败，请稍后再试");
                }
            }
        };
        new Request(handler) {
            String call(AppContext ac) throws Exception {
                return ac.creatOrder(goods, type, content);
            }
        }.start();
    }

    /** 可租的商品 */
    private void getRentNobuyGoods() {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!isAdded()) {
                    return;
                }
                if (msg.what == 1) {
                    list.clear();
                    try {
                        JSONArray ja = new JSONArray(msg.obj.toString());
                        for (int i = 0; i < ja.length(); i++) {
                            GoodesBean bean = new GoodesBean();
                            bean.setId(ja.getJSONObject(i).getString("P_id"));
                            bean.setName(ja.getJSONObject(i).getString("P_Name"));
                            bean.setRentmoney(ja.getJSONObject(i).getString("rentmoney"));
                            bean.setDepositmoney(ja.getJSONObject(i).getString("depositmoney"));
                            // A fresh list means no counts are chosen, so the total shown is reset
                            // to 0.0 below.
                            bean.setStock(Integer.valueOf(ja.getJSONObject(i).getString("P_StockCount")));
                            list.add(bean);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    tvAllPrice.setText("0.0");
                    lvAdapter.notifyDataSetChanged();
                } else if (msg.what == 0) {
                    UIHelper.ToastMessage(getActivity(), msg.obj.toString());
                } else {
                    UIHelper.ToastMessage(getActivity(), "数据加载异常");
                }
            }
        };
        new Request(handler) {
            String call(AppContext ac) throws Exception {
                return ac.getRentNobuyGoods();
            }
        }.start();
    }

    /**
     * The card number is read when the worker thread runs; a successful rent reloads the rentable
     * goods, clearing the choices.
     */
    private void startRent(final String ids) {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!isAdded()) {
                    return;
                }
                if (msg.what == 1) {
                    UIHelper.ToastMessage(getActivity(), "租赁成功，扣款¥" + msg.obj);
                    getRentNobuyGoods();
                } else if (msg.what == 0) {
                    UIHelper.ToastMessage(getActivity(), msg.obj.toString());
                } else {
                    UIHelper.ToastMessage(getActivity(), "请求失败，请稍后再试");
                }
            }
        };
        new Request(handler) {
            String call(AppContext ac) throws Exception {
                return ac.startRent(cardId, ids);
            }
        }.start();
    }

    /** 卡上未归还的租赁 */
    private void getRentGoods() {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!isAdded()) {
                    return;
                }
                // Cleared before checking what, so an error reply also empties the list shown.
                list.clear();
                if (msg.what == 1) {
                    try {
                        JSONArray ja = new JSONArray(msg.obj.toString());
                        for (int i = 0; i < ja.length(); i++) {
                            GoodesBean bean = new GoodesBean();
                            // The id is taken from Sslid, not P_id, so the ids sureBack sends are
                            // these rental record ids.
                            bean.setId(ja.getJSONObject(i).getString("Sslid"));
                            bean.setName(ja.getJSONObject(i).getString("P_Name"));
                            bean.setRentmoney(ja.getJSONObject(i).getString("rentmoney"));
                            bean.setDepositmoney(ja.getJSONObject(i).getString("depositmoney"));
                            bean.setRentstarttime(ja.getJSONObject(i).getString("rentstarttime"));
                            list.add(bean);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (list.size() == 0) {
                        UIHelper.ToastMessage(getActivity(), "没有未归还的租赁");
                    }
                } else if (msg.what == 0) {
                    UIHelper.ToastMessage(getActivity(), msg.obj.toString());
                } else {
                    UIHelper.ToastMessage(getActivity(), "数据加载异常");
                }
                // 新的适配器:复用的行不带上次的勾选
                lvView.setAdapter(new BackAdapter(list, getActivity(), new BackAdapter.Onclick() {
                    @Override
                    public void data(List<GoodesBean> goods) {
                    }
                }));
            }
        };
        new Request(handler) {
            String call(AppContext ac) throws Exception {
                return ac.getRentGoods(cardId);
            }
        }.start();
    }

    private void sureBack(final String ids) {
        // Each flag is "1" when its box is checked and "0" otherwise, read at submit time; a
        // success reloads the same card's unreturned rentals.
        final String yj = cbDeposit.isChecked() ? "1" : "0";
        final String zj = cbRent.isChecked() ? "1" : "0";
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!isAdded()) {
                    return;
                }
                if (msg.what == 1) {
                    UIHelper.ToastMessage(getActivity(), "归还成功，退回¥" + msg.obj);
                    getRentGoods();
                } else if (msg.what == 0) {
                    UIHelper.ToastMessage(getActivity(), msg.obj.toString());
                } else {
                    UIHelper.ToastMessage(getActivity(), "请求失败，请稍后再试");
                }
            }
        };
        new Request(handler) {
            String call(AppContext ac) throws Exception {
                return ac.sureBack(cardId, ids, yj, zj, "0");
            }
        }.start();
    }

    /** 订单可退的商品 */
    private void searchOrder(final String orderNumber) {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!isAdded()) {
                    return;
                }
                // Cleared for every reply and set again only on success, so a failed lookup leaves
                // an empty list and a refund confirm that is refused.
                list.clear();
                transaction = "";
                if (msg.what == 1) {
                    transaction = orderNumber;
                    try {
                        JSONArray ja = new JSONArray(msg.obj.toString());
                        for (int i = 0; i < ja.length(); i++) {
                            GoodesBean bean = new GoodesBean();
                            bean.setId(ja.getJSONObject(i).getString("P_ID"));
                            bean.setName(ja.getJSONObject(i).getString("P_Name"));
                            bean.setPrice(ja.getJSONObject(i).getString("P_PRICE"));
                            // 可退数量
                            bean.setStock(Integer.valueOf(ja.getJSONObject(i).getString("P_PayNumber")));
                            list.add(bean);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 0) {
                    UIHelper.ToastMessage(getActivity(), msg.obj.toString());
                } else {
                    UIHelper.ToastMessage(getActivity(), "数据加载异常");
                }
                // Reset together with the fresh list, since no refund count is chosen yet.
                tvAllPrice.setText("0.0");
                lvAdapter.notifyDataSetChanged();
            }
        };
        new Request(handler) {
            String call(AppContext ac) throws Exception {
                return ac.getOrderNumnerGoods(orderNumber);
            }
        }.start();
    }

    private void sureBackMoney() {
        // The amount is fixed from the current counts before the request starts, and only rows
        // with a count above 0 are listed, each as P_ID and P_PayNumber under DataJson.
        final String amount = CommUtil.round(backMoney()) + "";
        final JSONObject info = new JSONObject();
        try {
            JSONArray ja = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getNum() > 0) {
                    JSONObject jo = new JSONObject();
                    jo.put("P_ID", list.get(i).getId());
                    jo.put("P_PayNumber", list.get(i).getNum());
                    ja.put(jo);
                }
            }
            info.put("DataJson", ja);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!isAdded()) {
                    return;
                }
                if (msg.what == 1) {
                    UIHelper.ToastMessage(getActivity(), "退款成功，退款¥" + msg.obj);
                    // The same order is looked up again so the list shows what is still
                    // refundable.
                    searchOrder(transaction);
                } else if (msg.what == 0) {
                    UIHelper.ToastMessage(getActivity(), msg.obj.toString());
                } else {
                    UIHelper.ToastMessage(getActivity(), "请求失败，请稍后再试");
                }
            }
        };
        new Request(handler) {
            String call(AppContext ac) throws Exception {
                return ac.sureBackMoney(transaction, amount, info.toString());
            }
        }.start();
    }

}
