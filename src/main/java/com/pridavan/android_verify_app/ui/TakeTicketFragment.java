/*
 * Looks up tickets by an order number, ID number or phone number and lets the user tick and take
 * them. The search button fills the shared data list, which TicketAdapter shows; each row's
 * checkbox writes its state back into its bean. The take button collects the ticked beans, and a
 * FaceBean for each ticked ticket whose P_isFace is "1". With no faces, takeTicket runs at once.
 * With faces, an UpFaceDialog opens; its onClick records a face and photo Uri, and its onClickData
 * starts takeTicket. Network calls run on new threads and report back through a Handler on the
 * main thread, with what 1 for success, 0 with the server's errmsg and -1 with the exception.
 */
package com.pridavan.android_verify_app.ui;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.pridavan.android_verify_app.AppContext;
import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.bean.FaceBean;
import com.pridavan.android_verify_app.bean.TakeTicketBean;
import com.pridavan.android_verify_app.common.JsonUtils;
import com.pridavan.android_verify_app.common.UIHelper;
import com.pridavan.android_verify_app.dialog.UpFaceDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 查看工票(自助取票):按订单号、身份证或手机号查网上订的票,选中取票;
 * 需人脸的票先拍照注册人脸(拍照结果 1111 由 Main 转来),取票后打印
 */
public class TakeTicketFragment extends Fragment {

    private EditText etKeyword;
    private ListView lvTicket;
    /**
     * Shared by the search handler, the take button and the adapter, and touched only on the main
     * thread, because the worker threads only build Messages.
     */
    private ArrayList<TakeTicketBean> data = new ArrayList<TakeTicketBean>();
    private TicketAdapter adapter = new TicketAdapter();
    private ProgressDialog progressDialog;
    /**
     * Kept so that onactivityResultPhoto can reach the dialog the take button opened; it is null
     * until a ticket that needs a face has been taken.
     */
    private UpFaceDialog upFaceDialog;
    /**
     * Set by the dialog's onClick together with photoUri, and read by onactivityResultPhoto.
     */
    private FaceBean photoFace;
    private Uri photoUri;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_take_ticket, null);
        etKeyword = (EditText) view.findViewById(R.id.et_take_ticket);
        lvTicket = (ListView) view.findViewById(R.id.lv_take_ticket);
        lvTicket.setAdapter(adapter);
        view.findViewById(R.id.tv_take_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank or whitespace-only keyword is refused with a toast; otherwise the
                // trimmed text is searched.
                if (etKeyword.getText().toString().trim().equals("")) {
                    UIHelper.ToastMessage(getActivity(), "请输入订单号、身份证或手机号");
                } else {
                    searchData(etKeyword.getText().toString().trim());
                }
            }
        });
        view.findViewById(R.id.tv_take_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checked is final because the dialog callback captures it; each FaceBean copies
                // its ticket's name, ticket bar, dates and ID image URL.
                final ArrayList<TakeTicketBean> checked = new ArrayList<TakeTicketBean>();
                ArrayList<FaceBean> faces = new ArrayList<FaceBean>();
                for (int i = 0; i < data.size(); i++) {
                    if (data.get(i).isCheck()) {
                        checked.add(data.get(i));
                        // 需人脸的票先拍照注册
                        if ("1".equals(data.get(i).getP_isFace())) {
                            FaceBean face = new FaceBean();
                            face.setP_Name(data.get(i).getProudctsName());
                            face.setSST_TicketBar(data.get(i).getEticket());
                            face.setSST_StartDate(data.get(i).getSST_StartDate());
                            face.setSST_EndDate(data.get(i).getSST_EndDate());
                            face.setIDCardImageUrl(data.get(i).getImgurl());
                            faces.add(face);
                        }
                    }
                }
                if (checked.size() == 0) {
                    UIHelper.ToastMessage(getActivity(), "请选择要取的票");
                } else if (faces.size() > 0) {
                    upFaceDialog = new UpFaceDialog(getActivity(), new UpFaceDialog.onHttpCallBack() {
                        @Override
                        public void onClick(FaceBean faceBean, Uri imageUri) {
                            photoFace = faceBean;
                            photoUri = imageUri;
                        }

                        @Override
                        public void onClickData(ArrayList<FaceBean> faces) {
                            takeTicket(checked, faces);
                        }
                    }, faces);
                } else {
                    // An empty face list makes takeTicket skip the face upload and go straight to
                    // using the tickets.
                    takeTicket(checked, faces);
                }
            }
        });
        return view;
    }

    /** 查询网上订票 */
    private void searchData(final String keyword) {
        // A new progress dialog is shown for each search and dismissed by the handler, whatever
        // the outcome.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("正在加载...");
        progressDialog.show();
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressDialog.dismiss();
                // The list is cleared on every outcome, so a failed search leaves an empty list
                // and not the rows of the last search.
                data.clear();
                if (msg.what == 1) {
                    // msg.obj holds the reply's data field as a JSON array string, which is parsed
                    // into TakeTicketBean objects.
                    ArrayList<TakeTicketBean> list = JsonUtils.jsonParse2Array(msg.obj.toString(),
                            new TypeToken<ArrayList<TakeTicketBean>>() {}.getType());
                    data.addAll(list);
                    if (data.size() == 0) {
                        UIHelper.ToastMessage(getActivity(), "没有可取的票");
                    }
                } else if (msg.what == 0) {
                    UIHelper.ToastMessage(getActivity(), msg.obj.toString());
                } else {
                    // For what -1, msg.obj holds the exception, but only a generic message is
                    // shown.
                    UIHelper.ToastMessage(getActivity(), "数据加载异常");
                }
                adapter.notifyDataSetChanged();
            }
        };
        new Thread() {
            public void run() {
                Message msg = new Message();
                try {
                    AppContext ac = AppContext.getAppContext();
                    JSONObject json = new JSONObject(ac.getTakeTicketData(keyword));
                    // An errcode of 00000 passes the data field on; any other code passes errmsg.
                    // A reply that is not JSON, or lacks a field, throws and becomes what -1.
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

    /** 注册人脸后逐张取票,取到的票打印 */
    private void takeTicket(final ArrayList<TakeTicketBean> tickets, final ArrayList<FaceBean> faces) {
        // Uses the same message codes as searchData: 1 when every request succeeded, 0 with the
        // first errmsg, -1 on an exception.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("取票中，请稍后...");
        progressDialog.show();
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressDialog.dismiss();
                if (msg.what == 1) {
                    UIHelper.ToastMessage(getActivity(), "取票成功");
                    AppContext ac = (AppContext) getActivity().getApplicationContext();
                    if (ac.isPrintOn()) {
                        // One block per taken ticket, holding the order number, ticket number,
                        // name with count and validity range; two tickets give two blocks, each
                        // ending in a blank line.
                        String str = "";
                        for (int i = 0; i < tickets.size(); i++) {
                            str += "订单号:" + tickets.get(i).getOrderNo() + "\n" +
                                    "票号:" + tickets.get(i).getEticket() + "\n" +
                                    tickets.get(i).getProudctsName() + "      x" + tickets.get(i).getProductCount() + "\n" +
                                    "有效期:" + tickets.get(i).getSST_StartDate() + "至" + tickets.get(i).getSST_EndDate() + "\n\n";
                        }
                        AppContext.getAppContext().printText("                 电子票务凭证\n" +
                                "---------------------------\n\n" +
                                str +
                                "---------------------------\n" +
                                "        备注:请妥善保管打印凭证\n");
                    }
                    // The list is reloaded with the current keyword, so it shows what the server
                    // now holds after the take.
                    searchData(etKeyword.getText().toString().trim());
                } else if (msg.what == 0) {
                    UIHelper.ToastMessage(getActivity(), msg.obj.toString());
                    // Also reloaded on a server error, because tickets used before the failing one
                    // stay used.
                    searchData(etKeyword.getText().toString().trim());
                } else {
                    // After an exception the list is not reloaded.
                    UIHelper.ToastMessage(getActivity(), "请求失败，请稍后再试");
                }
            }
        };
        new Thread() {
            public void run() {
                Message msg = new Message();
                try {
                    AppContext ac = AppContext.getAppContext();
                    // what starts at 1 and turns 0 on the first failure, which ends the loop. With
                    // three tickets and a failure on the second, the first stays used and the
                    // third is never sent.
                    msg.what = 1;
                    if (faces.size() > 0) {
                        // All faces go in one call before any ticket is used, so a failed upload
                        // leaves every ticket unused.
                        JSONObject json = new JSONObject(ac.upFaceData(faces, "1"));
                        if (!json.getString("errcode").equals("00000")) {
                            msg.what = 0;
                            msg.obj = json.getString("errmsg");
                        }
                    }
                    for (int i = 0; i < tickets.size() && msg.what == 1; i++) {
                        // Each ticket is used with its own request, sent with its eticket.
                        JSONObject json = new JSONObject(ac.useTicket(tickets.get(i).getEticket()));
                        if (!json.getString("errcode").equals("00000")) {
                            msg.what = 0;
                            msg.obj = json.getString("errmsg");
                        }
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

    /** 拍照返回(Main 转来):上传照片,作为所拍票的人脸 */
    public void onactivityResultPhoto() throws FileNotFoundException {
        // Needs the upFaceDialog, photoFace and photoUri from an earlier face dialog; the photo
        // file is the path part of the Uri.
        upFaceDialog.upPhoto(photoFace, new File(photoUri.getPath()));
    }

    /**
     * Reads the fragment's data list directly, so any change to data must be followed by
     * notifyDataSetChanged on the main thread; item ids are positions.
     */
    private class TicketAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are recycled, so every text and the checkbox are set again on each call.
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_take_ticket, null);
            }
            TakeTicketBean bean = data.get(position);
            ((TextView) convertView.findViewById(R.id.tv_take_name)).setText(bean.getProudctsName()
                    + ("1".equals(bean.getP_isFace()) ? "(人脸)" : ""));
            ((TextView) convertView.findViewById(R.id.tv_take_num)).setText("x" + bean.getProductCount() + "  ¥" + bean.getTotalPrices());
            ((TextView) convertView.findViewById(R.id.tv_take_code)).setText("票号:" + bean.getEticket());
            ((TextView) convertView.findViewById(R.id.tv_take_date)).setText(bean.getSST_StartDate() + "至" + bean.getSST_EndDate());
            CheckBox cb = (CheckBox) convertView.findViewById(R.id.cb_take);
            // The old listener is removed first; otherwise setChecked on a recycled row would fire
            // the previous row's listener and write this state into another bean.
            cb.setOnCheckedChangeListener(null);
            cb.setChecked(bean.isCheck());
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    data.get(position).setCheck(isChecked);
                }
            });
            return convertView;
        }
    }
}
