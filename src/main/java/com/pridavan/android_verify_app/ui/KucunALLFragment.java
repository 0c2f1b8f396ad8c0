/*
 * Loads the complete stock list and shows it as a scrollable list, with a scan icon that opens the
 * stock-check screen. Building the view opens a progress dialog and starts a worker thread, which
 * asks AppContext for goods and posts the data array, the server's error message or the exception
 * to a Handler. That handler refills the shared list field with GoodesBean rows and attaches a new
 * SaleAdapter over it.
 */
package com.pridavan.android_verify_app.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.pridavan.android_verify_app.AppContext;
import com.pridavan.android_verify_app.LogUtil;
import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.adapter.SaleAdapter;
import com.pridavan.android_verify_app.bean.GoodesBean;
import com.pridavan.android_verify_app.view.MyListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KucunALLFragment extends Fragment{

	private View view;
	private MyListView gvView;
	private SaleAdapter gvAdapter;
	/**
	 * Shared by every SaleAdapter this fragment creates; verify's handler clears and refills this
	 * same list in place, so the adapter from initView still sees current rows.
	 */
	private List<GoodesBean> list = new ArrayList<GoodesBean>();
	private ImageView iv_kucun_scan;
	private ProgressDialog progressDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_kucun_all, null);
		
		initView();
		return view;
	}

	private void initView() {
		gvView = (MyListView) view.findViewById(R.id.lv_kucun);
		gvAdapter = new SaleAdapter(list,getActivity(),3,null);
		gvView.setAdapter(gvAdapter);
		
		iv_kucun_scan = (ImageView) view.findViewById(R.id.iv_kucun_scan);
		iv_kucun_scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//点击跳转到查询库存扫描页面
				Intent intent = new Intent(getActivity(), CheckKucunFragment.class);
				startActivity(intent);
			}
		});
		// Runs on every onCreateView, so coming back to this fragment queries the stock again.
		verify();
	}
	
	private void verify(){
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("查询中，请稍后...");
		progressDialog.show();

		// Built on the UI thread inside onCreateView, so handleMessage runs on that thread's
		// looper and may touch views; the worker thread only posts to it.
		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// A screen left meanwhile has no activity, and its dialog's window is gone.
				if (!isAdded()) {
					return;
				}
				progressDialog.dismiss();

				// what is 1 for success (obj holds the data array text), 0 for a server error (obj
				// holds errmsg) and -1 for an exception, which falls through to the generic toast.
				if (msg.what == 1) {
					try {
						JSONArray ja = new JSONArray(msg.obj.toString());
						// Cleared first so old rows never mix with new ones; a reply with an empty
						// array leaves an empty list.
						list.clear();
						for (int i = 0; i < ja.length(); i++) {
							GoodesBean bean = new GoodesBean();
							bean.setId(ja.getJSONObject(i).getString("P_id"));
							bean.setName(ja.getJSONObject(i).getString("P_Name"));
							bean.setPrice(ja.getJSONObject(i).getString("PGP_SubPrice"));
							// P_StockCount must be an integer string. Otherwise it throws into the
							// catch below, which shows the rows read so far and the failure.
							bean.setStock(Integer.valueOf(ja.getJSONObject(i).getString("P_StockCount")));
							bean.setValue(ja.getJSONObject(i).getString("PM_VALUE"));
							bean.setPL_Stock(ja.getJSONObject(i).getString("PL_Stock"));
							bean.setPGP_SubBarcode(ja.getJSONObject(i).getString("PGP_SubBarcode"));
							// Each row is marked as a QR goods item with a quantity of 1, whatever
							// its stock count.
							bean.setQRgoods(true);
							bean.setNum(1);
							list.add(bean);
						}
						gvAdapter = new SaleAdapter(list, getActivity(), 3, null);
						gvView.setAdapter(gvAdapter);
					} catch (Exception e) {
						e.printStackTrace();
						gvAdapter.notifyDataSetChanged();
						Toast.makeText(getActivity(), "查询失败，请稍后再试",
								Toast.LENGTH_SHORT).show();
					}

				} else if (msg.what == 0) {
					Toast.makeText(getActivity(), msg.obj.toString(),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), "查询失败，请稍后再试",
							Toast.LENGTH_SHORT).show();
				}
				super.handleMessage(msg);
			}

		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				String result = "";
				try {
					AppContext ac = (AppContext) getActivity().getApplication();
					result = ac.getGoodsFromQRcode("", 999);// 查询货物
					JSONObject json = new JSONObject(result);
					// Only an errcode of exactly "00000" leads to parsing data; any other value
					// sends errmsg as what 0, and a missing key throws into the catch.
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
					LogUtil.saveLog("query code success! to verify:" + result);
				}
				handler.sendMessage(msg);
				
				super.run();
			}
		}.start();
	}
		
}
