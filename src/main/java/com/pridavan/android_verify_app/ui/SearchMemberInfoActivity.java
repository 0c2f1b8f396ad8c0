/*
 * Lists members fetched through AppContext.getMemberInfo and lets the user filter them by one of
 * three type tabs or by a keyword. Each fetch shows a progress dialog, runs the request on a
 * background thread and passes the reply to a main-thread Handler. That handler refills the shared
 * list that MyAdapter draws from. Tapping a row sends a broadcast with the member's name, member
 * id and customer id on the VerifyFragment action.
 */
package com.pridavan.android_verify_app.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridavan.android_verify_app.AppContext;
import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.bean.MemberBean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchMemberInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The three tab labels, the keyword field and the label that starts a keyword search.
     */
    private TextView tvCus, tvMem, tvGui, tvKuncun;
    private EditText etKucun;
    private ListView listView;
    /**
     * Shared with MyAdapter by reference, so the handler changes the shown rows by editing this
     * list and then calling notifyDataSetChanged.
     */
    private ArrayList<MemberBean> list = new ArrayList<>();
    private ImageView ivBack;
    private MyAdapter adapter;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_info);
        initView();
    }

    @Override
    protected void onDestroy() {
        // progressDialog is set by the first fetch, which initView starts during onCreate.
        progressDialog.dismiss();
        super.onDestroy();
    }

    private void initView() {
        tvCus = (TextView) findViewById(R.id.tv_menber_cus);
        tvMem = (TextView) findViewById(R.id.tv_menber_men);
        tvGui = (TextView) findViewById(R.id.tv_menber_gui);
        ivBack = (ImageView) findViewById(R.id.iv_member_back);
        etKucun = (EditText) findViewById(R.id.et_kucun);
        tvKuncun = (TextView) findViewById(R.id.tv_kucun);
        ivBack.setOnClickListener(this);
        tvCus.setOnClickListener(this);
        tvMem.setOnClickListener(this);
        tvGui.setOnClickListener(this);
        tvKuncun.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.lv_member);
        adapter = new MyAdapter(list);
        listView.setAdapter(adapter);
        // Initial load with no type and no keyword.
        getMemberInfo("", "");

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
            // Reads the row straight from list rather than through the adapter. The receiver gets
            // data=1 plus the name, mid and cid strings.
            Intent intent = new Intent();
            intent.setAction("com.pridavan.android_verify_app.ui.VerifyFragment");
            intent.putExtra("data",1);
            intent.putExtra("name",list.get(position).getCM_Name());
            intent.putExtra("mid",list.get(position).getSS_MemberID());
            intent.putExtra("cid",list.get(position).getSS_Customer());
            sendBroadcast(intent);
            }
        });
    }

    private void getMemberInfo(final String type, final String keyword) {
        // A new dialog replaces the field on every fetch, and the handler dismisses whichever
        // dialog the field holds when the reply arrives.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在加载...");
        progressDialog.show();
        // Runs on the main thread because it is created there. what is 1 with the data array
        // string, 0 with the server message and -1 after an exception.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressDialog.dismiss();
                if (msg.what == 1) {
                    // Old rows are cleared before parsing; a parse failure shows the rows read
                    // before it, and the failure.
                    list.clear();
                    String entity = (String) msg.obj;
                    JSONArray jsonArray;
                    try {
                        jsonArray = new JSONArray(entity);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Rows with an empty CM_Name are skipped, so the list can hold fewer
                            // members than the reply.
                            if (!jsonArray.getJSONObject(i).getString("CM_Name").equals("")) {
                                MemberBean b = new MemberBean();
                                b.setCM_Name(jsonArray.getJSONObject(i).getString("CM_Name"));
                                b.setCM_Phone(jsonArray.getJSONObject(i).getString("CM_Phone"));
                                b.setCM_Mtype(jsonArray.getJSONObject(i).getString("CM_Mtype"));
                                b.setCCS_CustomerName(jsonArray.getJSONObject(i).getString("CCS_CustomerName"));
                                b.setSS_MemberID(jsonArray.getJSONObject(i).getString("SS_MemberID"));
                                b.setSS_Customer(jsonArray.getJSONObject(i).getString("SS_Customer"));
                                b.setSS_MType(jsonArray.getJSONObject(i).getString("SS_MType"));
                                list.add(b);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Needed because the list was already cleared and partly refilled before
                        // the failure, and the ListView must be told of that change.
                        adapter.notifyDataSetChanged();
                        Toast.makeText(SearchMemberInfoActivity.this, "数据加载异常", Toast.LENGTH_SHORT).show();
                    }
                } else if (msg.what == 0) {
                    // On a server error, and likewise on an exception below, the current rows are
                    // left untouched and only a toast is shown.
                    Toast.makeText(SearchMemberInfoActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SearchMemberInfoActivity.this, "数据加载异常", Toast.LENGTH_SHORT).show();
                }
                super.handleMessage(msg);
            }


            ;
        };
        // Any exception, such as a reply that is not JSON or lacks errcode, becomes code -1 and
        // the generic toast.
        new Thread() {

            public void run() {
                Message msg = new Message();
                try {
                    AppContext ac = (AppContext) getApplication();
                    String result = ac.getMemberInfo(type, keyword);
                    JSONObject json = new JSONObject(result);
                    // Success is errcode 00000; the member array is read from data here.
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

    /**
     * Draws rows from the list passed in. The row click handler reads list directly and does not
     * use getItem.
     */
    private class MyAdapter extends BaseAdapter {
        private ArrayList<MemberBean> data;

        public MyAdapter(ArrayList<MemberBean> data) {
            super();
            this.data = data;
        }

        @Override
        public int getCount() {

            return data.size();
        }

        @Override
        public Object getItem(int position) {

            return null;
        }

        @Override
        public long getItemId(int position) {

            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder viewHolder = null;
            // Rows are inflated once and then reused. The ViewHolder stored in the view's tag
            // saves the findViewById calls on reuse.
            if (convertView == null) {
                view = LayoutInflater.from(SearchMemberInfoActivity.this)
                        .inflate(R.layout.item_member, null);
                viewHolder = new ViewHolder();
                viewHolder.mName = (TextView) view
                        .findViewById(R.id.tv_member_name);
                viewHolder.mPhone = (TextView) view
                        .findViewById(R.id.tv_member_phone);
                viewHolder.mType = (TextView) view.findViewById(R.id.tv_member_type);
                viewHolder.mLv = (TextView) view.findViewById(R.id.tv_member_lv);
                view.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // The member type is added in parentheses only when present, e.g. name Guest with type
            // VIP shows as Guest(VIP).
            if (data.get(position).getCM_Mtype().equals("")) {
                viewHolder.mName.setText(data.get(position).getCM_Name());
            } else {
                viewHolder.mName.setText(data.get(position).getCM_Name() + "(" + data.get(position).getCM_Mtype() + ")");
            }
            viewHolder.mPhone.setText(data.get(position).getCM_Phone());

            viewHolder.mType.setText(data.get(position).getSS_MType());
            viewHolder.mLv.setText("旅行社：" + data.get(position).getCCS_CustomerName());

            return view;
        }

    }

    /**
     * Resets all three tabs to dark text on white, then highlights the chosen one in white on
     * blue. 1 selects tvCus, 2 tvMem and 3 tvGui; any other value leaves none highlighted.
     */
    private void chose(int type) {
        tvCus.setTextColor(getResources().getColor(R.color.text_darker));
        tvMem.setTextColor(getResources().getColor(R.color.text_darker));
        tvGui.setTextColor(getResources().getColor(R.color.text_darker));
        tvCus.setBackgroundColor(getResources().getColor(R.color.white));
        tvMem.setBackgroundColor(getResources().getColor(R.color.white));
        tvGui.setBackgroundColor(getResources().getColor(R.color.white));
        if (type == 1) {
            tvCus.setTextColor(getResources().getColor(R.color.white));
            tvCus.setBackgroundColor(getResources().getColor(R.color.blue));
        } else if (type == 2) {
            tvMem.setTextColor(getResources().getColor(R.color.white));
            tvMem.setBackgroundColor(getResources().getColor(R.color.blue));
        } else if (type == 3) {
            tvGui.setTextColor(getResources().getColor(R.color.white));
            tvGui.setBackgroundColor(getResources().getColor(R.color.blue));
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_member_back:
                finish();
                break;

            case R.id.tv_kucun:
                // trim removes surrounding spaces. An empty keyword is still sent, which makes the
                // same request as the initial load.
                String content = etKucun.getText().toString().trim();
                // A keyword search sends an empty type and does not call chose, so the highlighted
                // tab stays as it was.
                getMemberInfo("", content);
                break;
            // Each tab sends its own type code: 3 for cus, 2 for men and 1 for gui.
            case R.id.tv_menber_cus:
                chose(1);
                getMemberInfo("3", "");
                break;
            case R.id.tv_menber_men:
                chose(2);
                getMemberInfo("2", "");
                break;
            case R.id.tv_menber_gui:
                chose(3);
                getMemberInfo("1", "");
                break;

            default:
                break;
        }

    }

    public class ViewHolder {
        public TextView mName;
        public TextView mPhone;
        public TextView mType;
        public TextView mLv;
    }

}
