/*
 * Sells tickets at the counter. It loads sellable tickets with zero counts and keeps the totals
 * current as the adapter changes counts. On confirm, tickets that need an ID are expanded to one
 * entry per unit for IDDialog, and then a payment type is chosen. Types 3 and 4 pay at once, while
 * the scan types open the scanner and resume in onactivityResultOk. A successful sale reloads the
 * tickets, optionally prints a receipt and, when a ticket needs a face, opens UpFaceDialog, whose
 * photo comes back through onactivityResultPhoto. Each network call runs on a worker thread and
 * reports to a UI-thread Handler with what 1 for success, 0 for a server message and -1 for
 * failure.
 */
package com.pridavan.android_verify_app.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.jx.util.SpFile;
import com.pridavan.android_verify_app.AppContext;
import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.adapter.SaleTicketAdapter;
import com.pridavan.android_verify_app.bean.FaceBean;
import com.pridavan.android_verify_app.bean.GoodesBean;
import com.pridavan.android_verify_app.bean.OrderBean;
import com.pridavan.android_verify_app.bean.TicketIDInfo;
import com.pridavan.android_verify_app.common.CommUtil;
import com.pridavan.android_verify_app.common.JsonUtils;
import com.pridavan.android_verify_app.common.UIHelper;
import com.pridavan.android_verify_app.dialog.IDDialog;
import com.pridavan.android_verify_app.dialog.PaySelectDialog;
import com.pridavan.android_verify_app.dialog.UpFaceDialog;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 工票:选票与张数,实名票逐张刷/输身份证,选支付方式(扫付款码时结果 1211 由 Main 转来)后快速售卖;
 * 售出后打印票,需人脸的票拍照注册人脸(拍照结果 1111 由 Main 转来)
 */
public class SaleTicketFragment extends Fragment {

    private ListView lvTicket;
    private TextView tvAllNum;
    private TextView tvAllPrice;
    /**
     * Tickets shared with the adapter; getSaleCount holds the chosen quantity as a string and is
     * reset to "0" on each load.
     */
    private ArrayList<OrderBean> data = new ArrayList<OrderBean>();
    private SaleTicketAdapter adapter;
    private ProgressDialog progressDialog;
    /** 需身份证的票,每张一项 */
    private ArrayList<OrderBean> needData = new ArrayList<OrderBean>();
    /**
     * ID cards returned by IDDialog and sent with needData in the sale; empty when no ticket needs
     * an ID.
     */
    private ArrayList<TicketIDInfo> idInfo = new ArrayList<TicketIDInfo>();
    /**
     * Pay-type code set in selectPay and read by the pay worker thread.
     */
    private String payType = "";
    private UpFaceDialog upFaceDialog;
    /**
     * Together with photoUri, holds the ticket and camera Uri reported by UpFaceDialog until the
     * photo result arrives.
     */
    private FaceBean photoFace;
    private Uri photoUri;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sale_ticket, null);
        lvTicket = (ListView) view.findViewById(R.id.lv_sale_ticket);
        tvAllNum = (TextView) view.findViewById(R.id.tv_ticket_allNum);
        tvAllPrice = (TextView) view.findViewById(R.id.tv_ticket_allPrice);
        // The adapter shares data and calls back after a count changes, which recomputes the
        // totals.
        adapter = new SaleTicketAdapter(data, getActivity(), new SaleTicketAdapter.Onclick() {
            @Override
            public void onclick(List<OrderBean> list) {
                showTotal();
            }
        });
        lvTicket.setAdapter(adapter);
        view.findViewById(R.id.tv_ticket_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both lists are rebuilt on each confirm, so entries from an earlier attempt do
                // not carry over.
                needData = new ArrayList<OrderBean>();
                idInfo = new ArrayList<TicketIDInfo>();
                int num = 0;
                for (int i = 0; i < data.size(); i++) {
                    // For example, 2 adult tickets with needID "1" and 1 child ticket without it
                    // give num 3 and a needData of two adult entries.
                    int count = Integer.valueOf(data.get(i).getSaleCount());
                    num += count;
                    if ("1".equals(data.get(i).getNeedID())) {
                        for (int j = 0; j < count; j++) {
                            needData.add(data.get(i));
                        }
                    }
                }
                if (num == 0) {
                    UIHelper.ToastMessage(getActivity(), "请选择票");
                } else if (needData.size() > 0) {
                    new IDDialog(getActivity(), new IDDialog.onHttpCallBack() {
                        @Override
                        public void onClick(ArrayList<TicketIDInfo> cards) {
                            idInfo = cards;
                            selectPay();
                        }
                    }, needData);
                } else {
                    selectPay();
                }
            }
        });
        getData();
        return view;
    }

    /**
     * Each line's price times its count is rounded with CommUtil.round before summing, and the sum
     * is rounded again; for example price "12.5" with count 2 adds round(25.0).
     */
    private void showTotal() {
        int num = 0;
        double price = 0;
        for (int i = 0; i < data.size(); i++) {
            int count = Integer.valueOf(data.get(i).getSaleCount());
            num += count;
            price = price + CommUtil.round(Double.parseDouble(data.get(i).getSalePrice()) * count);
        }
        tvAllNum.setText(num + "");
        tvAllPrice.setText(CommUtil.round(price) + "");
    }

    /** 获取本终端可售的票 */
    private void getData() {
        // Created on the UI thread, since getData is called from onCreateView and from pay's
        // handler.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The list is cleared on every reply, so an error leaves it empty and the totals
                // at zero.
                data.clear();
                if (msg.what == 1) {
                    ArrayList<OrderBean> list = JsonUtils.jsonParse2Array(msg.obj.toString(),
                            new TypeToken<ArrayList<OrderBean>>() {}.getType());
                    for (int i = 0; i < list.size(); i++) {
                        // Counts from the server are discarded, so each load starts with nothing
                        // selected.
                        list.get(i).setSaleCount("0");
                    }
                    data.addAll(list);
                } else if (msg.what == 0) {
                    UIHelper.ToastMessage(getActivity(), msg.obj.toString());
                } else {
                    UIHelper.ToastMessage(getActivity(), "数据加载异常");
                }
                adapter.notifyDataSetChanged();
                showTotal();
            }
        };
        new Thread() {
            public void run() {
                Message msg = new Message();
                try {
                    AppContext ac = AppContext.getAppContext();
                    JSONObject json = new JSONObject(ac.getTicketInfo());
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

    private void selectPay() {
        new PaySelectDialog(getActivity(), new PaySelectDialog.onHttpCallBack() {
            @Override
            public void onClick(int type, String id) {
                // Types 3 and 4 pay without a code, passing "-1"; type 3 sets pay type "1", and
                // type 4 uses the id from the dialog.
                if (type == 3) {
                    payType = "1";
                    pay("-1");
                } else if (type == 4) {
                    payType = id;
                    pay("-1");
                } else if (type == 1 || type == 2) {
                    // Types 1 and 2 map to pay types "8" and "7" and start the scanner from the
                    // activity with request 1211, so the result arrives at the activity's
                    // onActivityResult, not this fragment's.
                    payType = type == 1 ? "8" : "7";
                    Intent intent = new Intent(getActivity(), CaptureActivity.class);
                    getActivity().startActivityForResult(intent, 1211);
                }
            }
        });
    }

    /**
     * 扫付款码返回(Main 转来):isok 0 为扫到
     */
    public void onactivityResultOk(int isok, String code) {
        // Any other isok drops the sale without a message and leaves payType set for the next
        // attempt.
        if (isok == 0) {
            pay(code);
        }
    }

    /** 快速售卖,成功后取本单的票(含人脸要求) */
    private void pay(final String code) {
        // A new progress dialog is made for each payment, and the handler dismisses it on any
        // reply.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("支付中，请稍后...");
        progressDialog.show();
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressDialog.dismiss();
                if (msg.what == 1) {
                    UIHelper.ToastMessage(getActivity(), "消费成功");
                    ArrayList<FaceBean> tickets = (ArrayList<FaceBean>) msg.obj;
                    AppContext ac = (AppContext) getActivity().getApplicationContext();
                    // Printing depends on ac.isPrintOn(); the transaction number comes from the
                    // first ticket, and each ticket adds its name, price, bar code and validity
                    // lines.
                    if (ac.isPrintOn()) {
                        String str = "交易号:" + tickets.get(0).getTransaction() + "\n" +
                                "工号:" + SpFile.getString("id") + "\n";
                        for (int i = 0; i < tickets.size(); i++) {
                            str += tickets.get(i).getP_Name() + "      ¥" + tickets.get(i).getSSD_Price() + "\n" +
                                    "票号:" + tickets.get(i).getSST_TicketBar() + "\n" +
                                    "有效期:" + tickets.get(i).getSST_StartDate() + "至" + tickets.get(i).getSST_EndDate() + "\n";
                        }
                        AppContext.getAppContext().printText("                 电子票务凭证\n" +
                                "---------------------------\n\n" +
                                str +
                                "---------------------------\n" +
                                "        备注:请妥善保管打印凭证\n");
                    }
                    ArrayList<FaceBean> faces = new ArrayList<FaceBean>();
                    for (int i = 0; i < tickets.size(); i++) {
                        // Only tickets whose P_isFace is "1" go to UpFaceDialog.
                        if ("1".equals(tickets.get(i).getP_isFace())) {
                            faces.add(tickets.get(i));
                        }
                    }
                    if (faces.size() > 0) {
                        upFaceDialog = new UpFaceDialog(getActivity(), new UpFaceDialog.onHttpCallBack() {
                            @Override
                            public void onClick(FaceBean faceBean, Uri imageUri) {
                                photoFace = faceBean;
                                photoUri = imageUri;
                            }

                            @Override
                            public void onClickData(ArrayList<FaceBean> faces) {
                                // Takes the face list from the dialog and submits it through
                                // upFace.
                                upFace(faces);
                            }
                        }, faces);
                    }
                    // Reloading resets every count to zero and refreshes the list after the sale.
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
                    // Every ticket line is sent, including lines with a count of 0.
                    ArrayList<GoodesBean> goods = new ArrayList<GoodesBean>();
                    for (int i = 0; i < data.size(); i++) {
                        GoodesBean bean = new GoodesBean();
                        bean.setId(data.get(i).getId());
                        bean.setName(data.get(i).getProductsName());
                        bean.setPrice(data.get(i).getSalePrice());
                        bean.setNum(Integer.valueOf(data.get(i).getSaleCount()));
                        goods.add(bean);
                    }
                    AppContext ac = AppContext.getAppContext();
                    // Besides the goods, ID cards, code and pay type, the call gets a "0"
                    // argument, the number of ID tickets as a string, and the ID ticket entries.
                    JSONObject json = new JSONObject(ac.saomaPay2(goods, idInfo, code, payType, "0",
                            needData.size() + "", needData));
                    if (json.getString("errcode").equals("00000")) {
                        // On success, "data" holds the transaction number, which is used to fetch
                        // that sale's tickets with their face flags.
                        String transaction = json.getString("data");
                        JSONObject face = new JSONObject(ac.getSaleFaceInfo(transaction));
                        msg.what = 1;
                        // Parsed into FaceBean objects on the worker, so the handler receives a
                        // ready list.
                        msg.obj = JsonUtils.jsonParse2Array(face.getString("data"),
                                new TypeToken<ArrayList<FaceBean>>() {}.getType());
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

    /** 提交人脸 */
    private void upFace(final ArrayList<FaceBean> faces) {
        // Reports only by toast; the dialog and the lists are left unchanged.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    UIHelper.ToastMessage(getActivity(), "人脸注册成功");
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
                    JSONObject json = new JSONObject(ac.upFaceData(faces, "1"));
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

    /**
     * 拍照返回(Main 转来,path 为 "" 时照片在 UpFaceDialog 给相机的 Uri):上传照片,作为所拍票的人脸
     */
    public void onactivityResultPhoto(String path, Uri imageUri) throws FileNotFoundException {
        // A null imageUri falls back to the Uri saved from UpFaceDialog.
        if (imageUri == null) {
            imageUri = photoUri;
        }
        // An empty path means the photo is the file at the Uri's path; upFaceDialog exists only
        // after a sale that had face tickets.
        upFaceDialog.upPhoto(photoFace, path.equals("") ? new File(imageUri.getPath()) : new File(path));
    }

}
