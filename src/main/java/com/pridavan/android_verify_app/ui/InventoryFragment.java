/*
 * Builds a stock-count list from goods that are looked up by a typed or scanned code, or picked
 * from a grid, and submits the counted quantities. Three lists are shared: list holds the grid
 * goods, QRgoods holds goods found by code lookup, and data holds the lines to submit, rebuilt
 * from the other two. showSaleAdapter runs after every change to recreate both adapters and
 * refresh the totals. Lookups and submission run on a new Thread and report to a main-thread
 * Handler with what 1 (success), 0 (server error text) or -1 (exception). Scan results arrive
 * through the host activity calling onactivityResultOk.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.pridavan.android_verify_app.AppContext;
import com.pridavan.android_verify_app.LogUtil;
import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.adapter.SaleAdapter;
import com.pridavan.android_verify_app.bean.GoodesBean;
import com.pridavan.android_verify_app.common.CommUtil;
import com.pridavan.android_verify_app.common.NoticeDialog;
import com.pridavan.android_verify_app.common.UIHelper;
import com.pridavan.android_verify_app.dialog.SettingIpDialog;
import com.pridavan.android_verify_app.view.MyGridview;
import com.pridavan.android_verify_app.view.MyListView;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InventoryFragment extends Fragment {
    /**
     * Root view from onCreateView; initView and showSaleAdapter look up their widgets through it,
     * so it must be inflated first.
     */
    private View view;
    /** 已选商品数量 */
    private TextView tvAllNum;
    /** 金额 */
    private TextView tvAllPrice;
    /** 存放商品的listview */
    private MyListView lvView;
    /** 备选商品gridview */
    private MyGridview gvView;
    private boolean isSaomaPay=false;
    /**提交结算*/
    private TextView tv_inventorySure;
    /** 存放原所有商品 */
    private List<GoodesBean> list = new ArrayList<>();
    /** 扫码所得的商品集合 */
    private ArrayList<GoodesBean> QRgoods = new ArrayList<>();
    /** 结算的商品 */
    private List<GoodesBean> data = new ArrayList<>();
    /**
     * Recreated by each request in verify and inventoryCheck; each handler dismisses whichever
     * dialog this field holds when its message arrives.
     */
    private ProgressDialog progressDialog;
    private ImageView ivScan;
    /**
     * Drop-down holding the manual-entry and scan choices; both choice handlers dismiss it before
     * going on.
     */
    private PopupWindow popupWindow;
    private View popView;
    private LinearLayout llHand,llSaoma;
    /**
     * Inflates the layout, then wires every listener and draws the empty lists through initView
     * before returning the view.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_inventory,null);
        initView();
        return view;
    }
    private void initView(){

        tvAllNum = (TextView) view.findViewById(R.id.tv_allNum);
        tvAllPrice = (TextView) view.findViewById(R.id.tv_allPrice);
        lvView = (MyListView) view.findViewById(R.id.lv_inventory);
        gvView = (MyGridview) view.findViewById(R.id.gv_inventory);
        tv_inventorySure= (TextView) view.findViewById(R.id.tv_inventorySure);
        // The popup content is inflated on its own, with no parent, because it becomes the content
        // of a PopupWindow rather than a child of this fragment's layout.
        popView= LayoutInflater.from(getActivity()).inflate(R.layout.pop_pay_style,null);
        llHand= (LinearLayout) popView.findViewById(R.id.ll_pay_hand);
        llSaoma= (LinearLayout) popView.findViewById(R.id.ll_pay_saoma);
        ivScan= (ImageView) view.findViewById(R.id.inventory_scan);
        // The final true makes the popup focusable when it is created.
        popupWindow = new PopupWindow(popView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT ,true);
        // Manual entry: the dialog passes the typed text to verify, which adds or counts the
        // matching goods.
        view.findViewById(R.id.inventory_hand).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SettingIpDialog(getActivity(), new SettingIpDialog.onHttpCallBack() {

                    @Override
                    public void onClick(String content) {

                        verify(content);
                    }
                },"请输入二维码或条码编号", "");
            }
        });
        // Same manual-entry path as above, reached from the popup, which is dismissed first.
        llHand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                new SettingIpDialog(getActivity(), new SettingIpDialog.onHttpCallBack() {

                    @Override
                    public void onClick(String content) {

                        verify(content);
                    }
                },"请输入二维码或条码编号", "");
            }
        });
        // Launches the scanner through the activity, so the result with request code 1211 goes to
        // the host activity's onActivityResult, not this fragment; the host must forward it
        // through onactivityResultOk.
        llSaoma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSaomaPay=false;
                popupWindow.dismiss();
                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                getActivity().startActivityForResult(intent,1211);
            }
        });
        // Same scan launch as the popup's scan option; dismissing an unshown popup is harmless.
        ivScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSaomaPay=false;
                popupWindow.dismiss();
                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                getActivity().startActivityForResult(intent,1211);
            }
        });
        // Submission needs at least one line in data; otherwise only a toast is shown.
        tv_inventorySure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (data.size()==0){
                    Toast.makeText(getActivity(), "请添加商品", Toast.LENGTH_SHORT).show();
                }else{
                    // Nothing is sent unless the user confirms; cancelling leaves all lists as
                    // they are.
                    new NoticeDialog("确认盘点?", "取消", getActivity(), new NoticeDialog.onHttpCallBack() {
                        @Override
                        public void onClick() {
                            try {
                                // One object per line, e.g. id "P1" with num 3 becomes
                                // {"IIC_PID":"P1","IIC_Number":3}. A JSON error is only printed,
                                // and then nothing is submitted.
                                JSONArray ja=new JSONArray();
                                for (int i=0;i<data.size();i++){
                                    JSONObject json=new JSONObject();
                                    json.put("IIC_PID",data.get(i).getId());
                                    json.put("IIC_Number",data.get(i).getNum());
                                    ja.put(json);
                                }
                                inventoryCheck(ja);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onCancle() {
                        }
                    });
                }
            }
        });
        showSaleAdapter("");
    }
    /**
     * Shows the popup directly under the scan icon with no offset.
     */
    private void showPop() {
        int[] location = new int[2];
        ivScan.getLocationOnScreen(location);
        // A background drawable is set before showing the window.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffff")));
        popupWindow.showAsDropDown(ivScan, 0, 0);
        //这里获取焦点才能区分是按返回键还是其他部分，如果无法响应返回键必须添加这两句代码
        popupWindow.setFocusable(true);
        popupWindow.update();
    }
    /**验证二维码或条码对应的商品信息*/
    private void verify(final String QRcode) {
        // The dialog is shown on the calling thread before the worker starts, so it covers the
        // whole lookup.
        progressDialog=new ProgressDialog(getActivity());
        progressDialog.setMessage("查询中，请稍后...");
        progressDialog.show();
        // Created on the thread that calls verify, so handleMessage runs there and may update
        // views.
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // A screen left meanwhile has no activity, and its dialog's window is gone.
                if (!isAdded()) {
                    return;
                }
                // Dismissed before the result is checked, so success, server error and exception
                // all clear it.
                progressDialog.dismiss();
                if (msg.what == 1) {
                    try {
                        // The data string must be a JSON array; only its first element is used and
                        // any further matches are ignored.
                        JSONArray ja=new JSONArray(msg.obj.toString());
                        if (ja.length()>0){
                            // The new bean already counts one unit, which is why its stock is the
                            // server count minus one: P_StockCount "5" gives num 1 and stock 4.
                            GoodesBean bean=new GoodesBean();
                            bean.setId(ja.getJSONObject(0).getString("P_id"));
                            bean.setName(ja.getJSONObject(0).getString("P_Name"));
                            bean.setPrice(ja.getJSONObject(0).getString("PGP_SubPrice"));
                            // A non-numeric P_StockCount throws here; the catch below only prints
                            // it, so the scan adds nothing and shows no toast.
                            bean.setStock(Integer.valueOf(ja.getJSONObject(0).getString("P_StockCount"))-1);
                            bean.setValue(ja.getJSONObject(0).getString("PM_VALUE"));
                            bean.setPL_Stock(ja.getJSONObject(0).getString("PL_Stock"));
                            bean.setQRgoods(true);
                            bean.setNum(1);
                            // Goods that are already in the grid list are not added to QRgoods;
                            // showSaleAdapter below raises the grid entry's count by the same id
                            // instead.
                            boolean isExit=false;
                            for (int i=0;i<list.size();i++){
                                if (bean.getId().equals(list.get(i).getId())){
                                    isExit=true;
                                }
                            }
                            if (!isExit){
                                boolean is=false;
                                // A repeat scan of goods already in QRgoods raises that entry's
                                // count and lowers its stock: after the example above, a second
                                // scan gives num 2 and stock 3.
                                for (int i=0;i<QRgoods.size();i++){
                                    if (bean.getId().equals(QRgoods.get(i).getId())){
                                        // PL_Stock "0" turns the stock limit off. Otherwise a
                                        // repeat scan is refused once the remaining stock reaches
                                        // 0; is is set too, so the refused scan adds no entry.
                                        if (!"0".equals(QRgoods.get(i).getPL_Stock()) && QRgoods.get(i).getStock()==0){
                                            UIHelper.ToastMessage(getActivity(),"库存数量不足");
                                            is=true;
                                            break;
                                        }else{
                                            is=true;
                                            int num=QRgoods.get(i).getNum()+1;
                                            QRgoods.get(i).setNum(num);
                                            QRgoods.get(i).setStock(QRgoods.get(i).getStock()-1);
                                        }
                                    }
                                }
                                // Only a code not yet in QRgoods adds an entry to QRgoods and data.
                                if (!is){
                                    QRgoods.add(bean);
                                    data.add(bean);
                                }
                            }
                            // Called for every found code so data and the totals are rebuilt; for
                            // a QRgoods-only id the grid loop in showSaleAdapter finds no match
                            // and changes no count.
                            showSaleAdapter(bean.getId());
                        }else {
                            // An empty array means the code matched no goods.
                            Toast.makeText(getActivity(), "未查询到商品", Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 0) {
                    Toast.makeText(getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "查询失败，请稍后再试", Toast.LENGTH_SHORT).show();
                }
                super.handleMessage(msg);
            }
        };
        // The lookup runs off the main thread; its only result is the Message posted to handler.
        new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                String result="";
                try {
                    AppContext appContext = (AppContext) getActivity().getApplication();
                    result = appContext.getGoodsFromQRcode(QRcode,999);
                    JSONObject json = new JSONObject(result);
                    // errcode "00000" is the only success value; any other code puts the server's
                    // errmsg into a what 0 message.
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
                } finally {
                    // Runs on success and on failure; result is still empty if the call threw
                    // before returning.
                    LogUtil.saveLog("query code success! to verify:" + result);

                }
                // Sent after the finally block, so exactly one message reaches the handler for
                // each lookup.
                handler.sendMessage(msg);
                super.run();
            }
        }.start();
    }
    /**
     * id names goods to count once more from the grid list; "" matches no entry and only redraws.
     * Adapters are recreated on every call, so the callbacks below always act on the current
     * lists.
     */
    private void showSaleAdapter(String id) {
        // Grid adapter over list; mode 1 and no callback, since taps are handled by the item click
        // listener below.
        final SaleAdapter gvAdapter = new SaleAdapter(list, getActivity(), 1,null);
        // List adapter over data; mode 2, whose callbacks keep the counts and stock in list and
        // QRgoods in step with changes made in the list view.
        final SaleAdapter lvAdapter = new SaleAdapter(data, getActivity(), 2, new SaleAdapter.Onclick() {

            @Override
            public void reduce(String id) {
                // Decrementing a grid entry gives one unit back to its stock.
                for (int i = 0; i < list.size(); i++) {
                    if (id.equals(list.get(i).getId())) {
                        list.get(i).setNum(list.get(i).getNum() - 1);
                        list.get(i).setStock(list.get(i).getStock()+1);
                    }
                }
                // A QRgoods entry at count 1 is removed outright rather than left at zero; larger
                // counts drop by one and regain one unit of stock.
                for (int i = 0; i < QRgoods.size(); i++) {
                    if (id.equals(QRgoods.get(i).getId())) {
                        if (QRgoods.get(i).getNum()==1){
                            QRgoods.remove(i);
                        }else{
                            QRgoods.get(i).setNum(QRgoods.get(i).getNum() - 1);
                            QRgoods.get(i).setStock(QRgoods.get(i).getStock()+1);
                        }
                    }
                }
                // Only the grid is refreshed here; the totals are refreshed through the list
                // callback.
                gvAdapter.notifyDataSetChanged();
            }

            @Override
            public void add(String id) {
                // Mirrors reduce: one more unit counted and one less left in stock, for each entry
                // with this id in either list.
                for (int i = 0; i < list.size(); i++) {
                    if (id.equals(list.get(i).getId())) {
                        list.get(i).setNum(list.get(i).getNum() + 1);
                        list.get(i).setStock(list.get(i).getStock()-1);
                    }
                }
                for (int i = 0; i < QRgoods.size(); i++) {
                    if (id.equals(QRgoods.get(i).getId())) {
                        QRgoods.get(i).setNum(QRgoods.get(i).getNum() + 1);
                        QRgoods.get(i).setStock(QRgoods.get(i).getStock()-1);
                    }
                }
                gvAdapter.notifyDataSetChanged();
            }

            @Override
            public void delete(String id ,int num) {
                // Deleting zeroes the grid count and returns all num units to stock, e.g. stock 2
                // with num 3 deleted gives stock 5.
                for (int i = 0; i < list.size(); i++) {
                    if (id.equals(list.get(i).getId())) {
                        list.get(i).setNum(0);
                        list.get(i).setStock(list.get(i).getStock()+num);
                    }
                }
                for (int i = 0; i < QRgoods.size(); i++) {
                    if (id.equals(QRgoods.get(i).getId())) {
                        // Stepping i back after removal keeps the loop from skipping the entry
                        // that shifts into slot i.
                        QRgoods.remove(i--);
                    }
                }
                gvAdapter.notifyDataSetChanged();
            }

            @Override
            public void list(List<GoodesBean> data) {
                // Each line's price times count is rounded by CommUtil.round before summing, then
                // the sum is rounded again: "2.50" by 3 adds 7.5.
                double price = 0;
                for (int i = 0; i < data.size(); i++) {
                    price =price+ CommUtil.round(Double.parseDouble(data.get(i).getPrice())*data.get(i).getNum());
                }
                // The count shown is the number of lines, not the number of units.
                tvAllNum.setText(data.size() + "");
                tvAllPrice.setText(CommUtil.round(price)+"");
            }
        });
        lvView.setAdapter(lvAdapter);
        gvView.setAdapter(gvAdapter);
        gvView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap counts one more unit when PL_Stock is "0" (no stock limit) or stock is not
                // yet 0; otherwise it is refused with a toast.
                if ("0".equals(list.get(position).getPL_Stock()) || list.get(position).getStock()!=0){
                    list.get(position).setNum(list.get(position).getNum() + 1);
                    list.get(position).setStock(list.get(position).getStock()-1);
                    // data is rebuilt rather than patched: grid goods with a nonzero count first,
                    // in grid order, then every QRgoods entry.
                    data.clear();
                    double price = 0;
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getNum() != 0) {
                            data.add(list.get(i));
                            price = price + CommUtil.round(Double.parseDouble(list.get(i).getPrice()) * list.get(i).getNum());
                        }
                    }
                    for (int i = 0; i < QRgoods.size(); i++) {
                        data.add(QRgoods.get(i));
                        price = price + CommUtil.round(Double.parseDouble(QRgoods.get(i).getPrice()) * QRgoods.get(i).getNum());
                    }
                    tvAllNum.setText(data.size() + "");
                    tvAllPrice.setText(CommUtil.round(price)+"");
                    lvAdapter.notifyDataSetChanged();
                    gvAdapter.notifyDataSetChanged();
                }else{
                    UIHelper.ToastMessage(getActivity(),"库存数量不足");
                }
            }
        });
        // Applies the same stock rule as a grid tap to the goods named by id.
        for (int i = 0; i < list.size(); i++) {
            if (id.equals(list.get(i).getId())) {
                if ("0".equals(list.get(i).getPL_Stock())   ||   list.get(i).getStock()!=0){
                    int num = list.get(i).getNum() + 1;
                    list.get(i).setNum(num);
                    list.get(i).setStock(list.get(i).getStock()-1);
                }else{
                    UIHelper.ToastMessage(getActivity(),"库存数量不足");
                    // Returning here skips the rebuild, so data and the totals keep their previous
                    // values.
                    return;
                }
            }

        }
        // Same rebuild as after a grid tap, so data always mirrors the nonzero grid counts plus
        // all QRgoods entries.
        data.clear();
        double price = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getNum() != 0) {
                data.add(list.get(i));
                price = price + CommUtil.round(Double.parseDouble(list.get(i).getPrice()) * list.get(i).getNum());
            }
        }
        for (int i = 0; i < QRgoods.size(); i++) {
            data.add(QRgoods.get(i));
            price = price + CommUtil.round(Double.parseDouble(QRgoods.get(i).getPrice()) * QRgoods.get(i).getNum());
        }
        // For empty lists, as after a successful submission, both totals show the rounded value of
        // 0.
        tvAllNum.setText(data.size() + "");
        tvAllPrice.setText(CommUtil.round(price) + "");
        lvAdapter.notifyDataSetChanged();
        gvAdapter.notifyDataSetChanged();

    }
    /**
     * The parameter shadows the data field, which is why the handler names the field through
     * InventoryFragment.this.
     */
    private void inventoryCheck(final JSONArray data) {
        progressDialog=new ProgressDialog(getActivity());
        progressDialog.setMessage("提交中，请稍后...");
        progressDialog.show();
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // A screen left meanwhile has no activity, so the dialog and the toasts are
                // skipped.
                if (!isAdded()) {
                    return;
                }
                progressDialog.dismiss();
                if (msg.what == 1) {
                    // After a successful submission all three lists are emptied, and the redraw
                    // that follows shows empty lists and zero totals.
                    InventoryFragment.this.data.clear();
                    QRgoods.clear();
                    list.clear();
                    showSaleAdapter("");
                    // On success the toast shows the server's data string.
                    Toast.makeText(getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                } else if (msg.what == 0) {
                    Toast.makeText(getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "提交失败，请稍后再试", Toast.LENGTH_SHORT).show();
                }
                super.handleMessage(msg);
            }
        };
        new Thread() {
            @Override
            public void run() {
                // Uses the same message codes as verify: 1 success, 0 server errmsg, -1 exception.
                Message msg = new Message();
                String result="";
                try {
                    AppContext appContext = (AppContext) getActivity().getApplication();
                    result = appContext.inventoryCheck(data);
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
                } finally {
                    // Logged whatever the outcome; result stays empty if the call threw before
                    // returning.
                    LogUtil.saveLog("query code success! to verify:" + result);
                }
                handler.sendMessage(msg);
                super.run();
            }
        }.start();
    }
    /**
     * Entry point for scan results forwarded by the host activity; only isok 0 triggers a lookup,
     * and any other value is ignored.
     */
    public void onactivityResultOk(int isok,String code){
        if (isok==0){
            verify(code);
        }
    }
}
