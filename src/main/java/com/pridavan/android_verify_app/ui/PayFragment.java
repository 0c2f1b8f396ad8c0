/*
 * Loads an order by its number, shows its items and total, then pays for it and prints a receipt
 * on a USB thermal printer. The order number comes from a text dialog or a QR scan; scans start on
 * the hosting activity with request 1211, and their code comes back through onactivityResultOk,
 * where isSaomaPay decides between search and payment. searchData and saomaoPay each run their
 * network call on a new Thread and post msg.what 1 (errcode "00000"), 0 (server errmsg) or -1
 * (exception) to a Handler. Payment always reads data.get(0).
 */
package com.pridavan.android_verify_app.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.pridavan.android_verify_app.AppContext;
import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.adapter.PayAdapter;
import com.pridavan.android_verify_app.bean.GoodesBean;
import com.pridavan.android_verify_app.bean.OrderBean;
import com.pridavan.android_verify_app.bean.OrderEntity;
import com.pridavan.android_verify_app.common.CommUtil;
import com.pridavan.android_verify_app.common.NoticeDialog;
import com.jx.util.SpFile;
import com.pridavan.android_verify_app.common.UIHelper;
import com.pridavan.android_verify_app.dialog.PaySelectDialog;
import com.pridavan.android_verify_app.dialog.SettingIpDialog;
import com.pridavan.android_verify_app.view.MyListView;
import com.landicorp.android.scan.scanDecoder.ScanDecoder;
import com.zenridex.tps550.api.printer.UsbThermalPrinter;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayFragment extends Fragment implements ScanDecoder.ResultCallback {

    private PopupWindow popupWindow;
    private View popView;
    private LinearLayout llHand;
    private LinearLayout llSaoma;
    private ImageView iv_pay_search;
    private MyListView lvPay;
    private PayAdapter adapter;
    private TextView tv_paySure;
    private TextView tv_pay_allNum;
    private TextView tv_pay_allPrice;
    /**
     * These are the orders on screen. searchData swaps in a new list, so the adapter is rebuilt
     * whenever this reference changes, and saomaoPay pays only for element 0.
     */
    private ArrayList<OrderEntity> data = new ArrayList<OrderEntity>();
    private ProgressDialog progressDialog;
    /**
     * True when the next scanned code is a payment code, false when it is an order number to
     * search. The payment choices set it to true, and the scan entry in the popup sets it to
     * false.
     */
    private boolean isSaomaPay = false;
    /**
     * The pay method code sent to saomaPay: "1" for dialog choice 3, "8" for choice 1 and "7" for
     * choice 2.
     */
    private String payType = "";
    private String qrCode = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_pay, null);
        initView(view);

        return view;
    }

    /**
     * Created with the application context. Each receipt opens the printer with start in
     * contentPrintThread and closes it with stop, unless the paper ran out.
     */
    private UsbThermalPrinter mUsbThermalPrinter = new UsbThermalPrinter(AppContext.getAppContext());
    /**
     * The print thread sets this when the printer reports no paper, and clears it after posting
     * NOPAPER.
     */
    private Boolean nopaper = false;
    /**
     * The receipt text is built on the main thread before contentPrintThread starts. Thread.start
     * makes that write visible to the print thread.
     */
    private String printContent = "";
    /**
     * The msg.what for MyHandler that reports a printer out of paper.
     */
    private static final int NOPAPER = 3;

    private void initView(View view) {
        view.findViewById(R.id.pay_recode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(getActivity(), PayOrderHistory.class);
                startActivity(in);
            }
        });

        tv_pay_allNum = (TextView) view.findViewById(R.id.tv_pay_allNum);
        tv_pay_allPrice = (TextView) view.findViewById(R.id.tv_pay_allPrice);

        iv_pay_search = (ImageView) view.findViewById(R.id.iv_pay_search);
        iv_pay_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPop();
            }
        });

        // The popup is inflated once and reused. It offers either manual entry or a scan of an
        // order number.
        popView = LayoutInflater.from(getActivity()).inflate(R.layout.pop_pay_style, null);
        llHand = (LinearLayout) popView.findViewById(R.id.ll_pay_hand);
        llSaoma = (LinearLayout) popView.findViewById(R.id.ll_pay_saoma);
        popupWindow = new PopupWindow(popView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);

        llHand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // The dialog's text goes straight to searchData as the order number.
                new SettingIpDialog(getActivity(), new SettingIpDialog.onHttpCallBack() {
                    @Override
                    public void onClick(String content) {
                        searchData(content);
                    }
                }, "请输入订单号", "");
            }
        });

        llSaoma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set to false so that the scanned code is looked up as an order number rather
                // than paid with.
                isSaomaPay = false;
                popupWindow.dismiss();
                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                // Started on the activity with request code 1211. This fragment handles the
                // scanned code in onactivityResultOk.
                getActivity().startActivityForResult(intent, 1211);
            }
        });

        lvPay = (MyListView) view.findViewById(R.id.lv_pay_goods);
        adapter = new PayAdapter(data, getActivity());
        lvPay.setAdapter(adapter);

        tv_paySure = (TextView) view.findViewById(R.id.tv_paySure);
        tv_paySure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (data.size() == 0) {//判断数据是否存在
                    Toast.makeText(getActivity(), "请添加商品", Toast.LENGTH_SHORT).show();
                } else
                    new PaySelectDialog(getActivity(), new PaySelectDialog.onHttpCallBack() {
                        @Override
                        public void onClick(int type, String id) {
                            // Choice 3 pays at once with code "-1" and no scan. Choices 1 and 2
                            // set isSaomaPay, so the code they scan is used as the payment code in
                            // onactivityResultOk.
                            if (type == 3) {
                                payType = "1";
                                saomaoPay("-1");
                            } else if (type == 1) {
                                isSaomaPay = true;
                                payType = "8";
                                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                                getActivity().startActivityForResult(intent, 1211);
                            } else if (type == 2) {
                                isSaomaPay = true;
                                payType = "7";
                                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                                getActivity().startActivityForResult(intent, 1211);
                            }
                        }
                    });
            }
        });
    }

    private void showPop() {

        int[] location = new int[2];
        iv_pay_search.getLocationOnScreen(location);
        // The background and focus are set each time the popup is shown. It is anchored directly
        // below the search icon with no offset.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffff")));
        popupWindow.showAsDropDown(iv_pay_search, 0, 0);
        popupWindow.setFocusable(true);
        popupWindow.update();
    }

    /**
     * Shows a progress dialog, fetches orders for content with getOrderRecord2 on a worker thread,
     * then rebuilds the list and both totals on the main thread. Each of the three result branches
     * replaces the adapter and sets both totals, so the screen does not keep the previous order
     * after a search.
     */
    private void searchData(final String content) {//请求订单数据
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("正在加载...");
        progressDialog.show();
        // Handler() binds to the Looper of the thread that calls searchData. The view updates in
        // handleMessage rely on that thread being the main thread.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A screen left meanwhile has no activity, and its dialog's window is gone.
                if (!isAdded()) {
                    return;
                }
                progressDialog.dismiss();
                if (msg.what == 1) {
                    String entity = (String) msg.obj;
                    double price = 0;
                    // A fresh list is built instead of clearing the old one, so the adapter is
                    // replaced below to point at it.
                    data = new ArrayList<OrderEntity>();
                    org.json.JSONArray ja = null;
                    try {
                        ja = new JSONArray(entity);
                        for (int i = 0; i < ja.length(); i++) {
                            OrderEntity entity1 = new OrderEntity();
                            entity1.setOld_Id(ja.getJSONObject(i).getString("Old_Id") + "");//订单号
                            entity1.setOld_Time(ja.getJSONObject(i).getString("Old_Time") + "");//生成订单时间
                            // Reads CheckInJson[0]; an order without one keeps the empty card number.
                            if (ja.getJSONObject(i).optJSONArray("CheckInJson") != null && ja.getJSONObject(i).getJSONArray("CheckInJson").length() > 0) {
                                entity1.setSSC_Association2(ja.getJSONObject(i).getJSONArray("CheckInJson").getJSONObject(0).getString("SSC_Association2") + "");//卡号
                            }

                            org.json.JSONArray ja2 = ja.getJSONObject(i).getJSONArray("OrderDetailed");
                            ArrayList<OrderBean> arrayList = new ArrayList<OrderBean>();
                            for (int j = 0; j < ja2.length(); j++) {
                                OrderBean bean = new OrderBean();
                                bean.setProductsName(ja2.getJSONObject(j).getString("ProductsName") + "");
                                bean.setSaleCount(ja2.getJSONObject(j).getString("SaleCount") + "");
                                bean.setSalePrice(ja2.getJSONObject(j).getString("SalePrice") + "");
                                bean.setId(ja2.getJSONObject(j).getString("ProductId") + "");
                                // Total is the sum of count × price. For example, 2 × 15.5 plus 1
                                // × 30 gives 61.0. A non-numeric count or price throws, and the
                                // catch below fails the whole load.
                                price += Integer.valueOf(ja2.getJSONObject(j).getString("SaleCount")) * Double.valueOf((ja2.getJSONObject(j).getString("SalePrice")));
                                arrayList.add(bean);
                            }
                            entity1.setData(arrayList);

                            data.add(entity1);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        data.clear();
                        price = 0;
                        ja = null;
                    }

                    if (data.size() == 0) {//判断数据是否存在
                        // An empty JSON array leaves ja non-null and shows "没有订单记录". A parse
                        // failure shows "数据加载异常".
                        Toast.makeText(getActivity(), ja == null ? "数据加载异常" : "没有订单记录", Toast.LENGTH_SHORT).show();
                    }

                    adapter = new PayAdapter(data, getActivity());
                    lvPay.setAdapter(adapter);


                    // The count is the number of items in the first order only, while price sums
                    // the lines of every order. For example, orders of 3 and 2 items show 3, with
                    // a total taken over all 5 lines.
                    tv_pay_allNum.setText(data.size() == 0 ? "0" : data.get(0).getData().size() + "");
                    tv_pay_allPrice.setText(CommUtil.round(price) + "");

                } else if (msg.what == 0) {
                    // Here msg.obj is the server's errmsg string.
                    Toast.makeText(getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    data.clear();
                    adapter = new PayAdapter(data, getActivity());
                    lvPay.setAdapter(adapter);

                    tv_pay_allNum.setText("0");
                    tv_pay_allPrice.setText("0.0");


                } else {

                    // This branch is reached for what -1. msg.obj then holds the exception, which
                    // is not shown to the user.
                    Toast.makeText(getActivity(), "数据加载异常", Toast.LENGTH_SHORT).show();
                    data.clear();
                    adapter = new PayAdapter(data, getActivity());
                    lvPay.setAdapter(adapter);

                    tv_pay_allNum.setText("0");
                    tv_pay_allPrice.setText("0.0");
                }
                super.handleMessage(msg);
            }
        };

        // The network work runs off the main thread. The worker sends exactly one message whatever
        // happens, so the handler runs once per search.
        new Thread() {
            public void run() {
                Message msg = new Message();
                try {
                    // getActivity() can be null after the fragment is detached. The resulting
                    // exception is caught and reported as what -1.
                    AppContext appContext = (AppContext) getActivity().getApplication();
                    String result = appContext.getOrderRecord2(content);
                    JSONObject json = new JSONObject(result);
                    // "00000" is the only success code. In that case "data" carries the JSON array
                    // of orders that the handler parses.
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1211:
                if (data != null) {

                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        if (bundle.getInt("result_type") == 1) {
                            String payCodeResult = bundle.getString("result_string");
                            return;
                        } else if (bundle.getInt("result_type") == 2) {
                            Toast.makeText(getActivity(), "解析二维码失败", Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onResult(String s) {
        qrCode = s;
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onTimeout() {

    }

    /**
     * Only isok 0 is acted on. The code is used for payment when isSaomaPay is set, and is
     * otherwise searched as an order number.
     */
    public void onactivityResultOk(int isok, String code) {
        if (isok == 0) {
            if (isSaomaPay) {
                saomaoPay(code);
            } else
                searchData(code);
        }

    }

    /**
     * Sends the first loaded order's items, with code and payType, to saomaPay on a worker thread.
     * On success the handler prints a receipt and clears the screen; otherwise it shows the error
     * in a toast.
     */
    private void saomaoPay(final String code) {//消费
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!isAdded()) {
                    return;
                }
                if (msg.what == 1) {
                    try {
                        AppContext ac = (AppContext) getActivity().getApplicationContext();
                        ac.isPrintOn();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    printContent = "";
                    // The order that was paid, as the request read it; data may have changed since.
                    OrderEntity orderEntity = (OrderEntity) msg.obj;
                    UIHelper.ToastMessage(getActivity(), "消费成功");
                    // The receipt body holds the order number, the staff number from SpFile key
                    // "id", the card number only when it is non-empty, one line per product with
                    // its count, and the order time.
                    String str = "订单号:" + orderEntity.getOld_Id() + "\n" +
                            "工号:" + (SpFile.getString("id")) + "\n";
                    if (!orderEntity.getSSC_Association2().equals(""))
                        str += "卡号:" + orderEntity.getSSC_Association2() + "\n";
                    for (int i = 0; i < orderEntity.getData().size(); i++) {
                        str += orderEntity.getData().get(i).getProductsName() + "      " +
                                "x" + orderEntity.getData().get(i).getSaleCount() + "\n";
                    }
                    str += "交易时间:" + orderEntity.getOld_Time() + "\n";

                    printContent =
                            "                 电子票务凭证\n" +
                                    "---------------------------\n\n" +
                                    str +
                                    "---------------------------\n" +
                                    "        备注:请妥善保管打印凭证\n";

                    AppContext mContext = (AppContext) getActivity().getApplicationContext();
                    // A receipt is printed only when the app reports the printer as on.
                    // printContent is already set at this point, and the print thread reads it.
                    if (mContext.isPrintOn()) {
                        new contentPrintThread().start();
                    }


                    // After payment the list and totals are reset, so a second payment needs a new
                    // search.
                    data.clear();
                    adapter = new PayAdapter(data, getActivity());
                    lvPay.setAdapter(adapter);
                    tv_pay_allNum.setText("0");
                    tv_pay_allPrice.setText("0.0");
                    new NoticeDialog("消费成功", "取消", getActivity(), new NoticeDialog.onHttpCallBack() {
                        @Override
                        public void onClick() {

                        }

                        @Override
                        public void onCancle() {

                        }
                    });

                } else if (msg.what == 0) {
                    // Shows the server's errmsg for an errcode other than "00000".
                    UIHelper.ToastMessage(getActivity(), msg.obj.toString());
                } else if (msg.what == -1) {
                    // Any exception ends here. That includes a missing order and a non-numeric
                    // count.
                    UIHelper.ToastMessage(getActivity(), "请求失败，请稍后再试");
                }
            }
        };
        new Thread() {
            public void run() {

                Message msg = new Message();
                try {
                    // Each OrderBean becomes a GoodesBean. Integer.valueOf throws
                    // NumberFormatException on a SaleCount that is not an integer, and the catch
                    // below handles it as a RuntimeException.
                    ArrayList<GoodesBean> data_pay = new ArrayList<GoodesBean>();
                    // Reads the order on the worker thread; on success it goes to the handler.
                    OrderEntity order = data.get(0);
                    ArrayList<OrderBean> list_data = order.getData();
                    for (int i = 0; i < list_data.size(); i++) {
                        GoodesBean bean = new GoodesBean();
                        bean.setId(list_data.get(i).getId());
                        bean.setPrice(list_data.get(i).getSalePrice());
                        bean.setNum(Integer.valueOf(list_data.get(i).getSaleCount()));
                        bean.setName(list_data.get(i).getProductsName());
                        data_pay.add(bean);
                    }

                    AppContext ac = (AppContext) getActivity().getApplication();
                    // This local string shadows the data field for the rest of the try block. It
                    // holds the raw JSON reply.
                    String data = ac.saomaPay(data_pay, code, payType, "0");
                    JSONObject json = new JSONObject(data);
                    if (json.getString("errcode").equals("00000")) {
                        msg.what = 1;
                        // The order object itself goes to the handler, which builds the receipt
                        // from it.
                        msg.obj = order;
                    } else {
                        msg.what = 0;
                        msg.obj = json.getString("errmsg");
                    }
                } catch (Exception e) {
                    // Both branches set what to -1. A RuntimeException passes only its message,
                    // while any other exception passes the exception itself and prints a stack
                    // trace.
                    if (e instanceof RuntimeException) {
                        msg.what = -1;
                        msg.obj = e.getMessage();
                    } else {
                        msg.what = -1;
                        msg.obj = e;
                        e.printStackTrace();
                    }

                }
                handler.sendMessage(msg);
            }
        }.start();
    }


    /**
     * Prints printContent on the USB thermal printer off the main thread. Afterwards it stops the
     * printer, unless the paper ran out, in which case it posts NOPAPER to handler.
     */
    private class contentPrintThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                mUsbThermalPrinter.start(0);
                mUsbThermalPrinter.reset();
                mUsbThermalPrinter.setAlgin(0);//String中str对齐方式//
                mUsbThermalPrinter.setLeftIndent(0);//左边距用空格填充//
                mUsbThermalPrinter.setLineSpace(1);//行距//
                // wordFont is fixed at 2, so only setFontSize(2) runs and the other branches are
                // not reached.
                int wordFont = 2;
                if (wordFont == 4) {
                    mUsbThermalPrinter.setFontSize(2);
                    mUsbThermalPrinter.enlargeFontSize(2, 2);
                } else if (wordFont == 3) {
                    mUsbThermalPrinter.setFontSize(1);
                    mUsbThermalPrinter.enlargeFontSize(2, 2);
                } else if (wordFont == 2) {
                    mUsbThermalPrinter.setFontSize(2);
                } else if (wordFont == 1) {
                    mUsbThermalPrinter.setFontSize(1);
                }

                mUsbThermalPrinter.setGray(2);
                mUsbThermalPrinter.addString(printContent);
                mUsbThermalPrinter.printString();
                mUsbThermalPrinter.walkPaper(20);

            } catch (Exception e) {
                e.printStackTrace();
                // Throwable.toString() gives the bare class name only when the exception has no
                // message. These comparisons therefore match only printer exceptions that carry no
                // message.
                String Result = e.toString();

                if (Result.equals("com.zenridex.tps550.api.printer.NoPaperException")) {
                    nopaper = true;
                } else if (Result.equals("com.zenridex.tps550.api.printer.OverHeatException")) {
                    Log.i("info", "info");
                } else {
                    Log.i("info", "info");
                }
            } finally {
                try {
                    // When the paper ran out, stop() is not called. The flag is cleared after
                    // NOPAPER is posted with arg1 set to 1.
                    if (nopaper == true) {
                        handler.sendMessage(handler.obtainMessage(NOPAPER, 1, 0, null));
                        nopaper = false;
                    } else {
                        mUsbThermalPrinter.stop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Ignores messages once the fragment is detached. Only NOPAPER is sent in this class; any
     * other what gives a generic print error.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                case NOPAPER:
                    Toast.makeText(getActivity(), "缺纸，请添加!", Toast.LENGTH_LONG).show();
                    break;
                default:
                    Toast.makeText(getActivity(), "Print Error!", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    /**
     * A field initialiser, so the handler exists before any print thread can post to it. It binds
     * to the Looper of the thread that constructs the fragment.
     */
    MyHandler handler = new MyHandler();
}
