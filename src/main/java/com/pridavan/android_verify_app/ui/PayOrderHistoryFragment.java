/*
 * Loads order history from AppContext on a worker thread, parses each transaction from a nested
 * JSON array, and lists the orders through OrderAdapter. Tapping an order builds receipt text into
 * the printContent field, and a separate thread prints it on the USB thermal printer. An
 * out-of-paper failure comes back through MyHandler as a NOPAPER message, which shows a toast.
 */
package com.pridavan.android_verify_app.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.pridavan.android_verify_app.AppContext;
import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.adapter.OrderAdapter;
import com.pridavan.android_verify_app.bean.OrderBean;
import com.pridavan.android_verify_app.bean.OrderEntity;
import com.pridavan.android_verify_app.bean.SpendRecordEntity;
import com.jx.util.SpFile;
import com.zenridex.tps550.api.printer.UsbThermalPrinter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The transaction-query tab: PayOrderHistory as a Fragment of Main, without its back button.
 */
public class PayOrderHistoryFragment extends Fragment
{
	private ListView lvHistory;
	private ProgressDialog progressDialog;

	private OrderAdapter verifyHistoryAdapter;
	private String qrCode = "";
	private List<SpendRecordEntity.SpendRecordBean> consumes; // 消费清单
	private UsbThermalPrinter mUsbThermalPrinter = new UsbThermalPrinter(
			AppContext.getAppContext());
	/**
	 * Bound to the Looper of the thread that constructs the fragment; the print thread posts its
	 * NOPAPER result here.
	 */
	MyHandler handler = new MyHandler();
	private Boolean nopaper = false;
	private String printContent = "";
	private final int NOPAPER = 3;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.activity_pay_order_hostory, null);
		lvHistory = (ListView) view.findViewById(R.id.lvPayHistoryOrder);
		view.findViewById(R.id.back).setVisibility(View.GONE);

		// Each view creation starts a fresh load, so coming back after the view was destroyed
		// reloads the list.
		loadHistoryData();
		return view;
	}

	private void loadHistoryData()
	{
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("正在加载...");
		progressDialog.show();
		final Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				progressDialog.dismiss();
				if (msg.what == 1)
				{
					String entity = (String) msg.obj;
					ArrayList<OrderEntity> data = new ArrayList<>();
					JSONArray ja;
					JSONArray ja1;
					try {
						// The root is an array of transactions, each an array of line-item
						// objects, and the first item supplies the id, time and card field for the
						// whole order; for example
						// [[{P_NAME:"A",SSD_NUM:"2",...},{P_NAME:"B",...}]] gives one order with
						// two products.
						ja = new JSONArray(entity);
						for (int i = 0; i < ja.length(); i++) {
							OrderEntity entity1 = new OrderEntity();
							ja1 = ja.getJSONArray(i);
							// An "&" is appended to the id; the print path splits on "&" and takes
							// the first part, so the receipt shows the bare id.
							entity1.setOld_Id(ja1.getJSONObject(0).getString("SSD_TRANSACTION") + "&");
							entity1.setOld_Time(ja1.getJSONObject(0).getString("SSD_INTIME"));
							entity1.setSSC_Association2(ja1.getJSONObject(0).getString("SSC_ASSOCIATION2"));
							ArrayList<OrderBean> arrayList = new ArrayList<>();
							for (int j = 0; j < ja1.length(); j++) {
								OrderBean bean = new OrderBean();
								bean.setProductsName(ja1.getJSONObject(j).getString("P_NAME"));
								bean.setSaleCount(ja1.getJSONObject(j).getString("SSD_NUM"));
								bean.setSalePrice(ja1.getJSONObject(j).getString("SSD_PRICE"));
								arrayList.add(bean);
							}
							entity1.setData(arrayList);
							data.add(entity1);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// An empty result, including a failure on the first entry, still installs an
					// empty adapter after the toast.
					if(data.size() == 0)
					{
						Toast.makeText(getActivity(),"没有订单记录",Toast.LENGTH_SHORT).show();
					}
					verifyHistoryAdapter = new OrderAdapter(data,getActivity(),new OrderAdapter.Onclick(){

						@Override
						public void onclick(OrderEntity orderEntity) {
							String printContent = "";
							String tmp = "";
							tmp += "交易号:" + orderEntity.getOld_Id().split("&")[0] + "\n";
							tmp += "工号:" + SpFile.getString("id") + "\n";
							// The card line is printed only when SSC_ASSOCIATION2 is non-empty.
							if(!(orderEntity.getSSC_Association2().equals("")) )
							{
								tmp += "卡号:" + orderEntity.getSSC_Association2() + "\n";
							}
							// Each product line is the name, six spaces, then "x" and the count;
							// for example "A      x2".
							for (int j = 0; j < orderEntity.getData().size(); j++) {
								tmp += orderEntity.getData().get(j).getProductsName() + "      "
										+ "x" + orderEntity.getData().get(j).getSaleCount() + "\n";
							}
							tmp += "交易时间:" + orderEntity.getOld_Time() + "\n";
							printContent = "                 电子票务凭证\n" + "---------------------------\n\n"
									+ tmp + "---------------------------\n        备注:请妥善保管打印凭证\n";
							// The receipt goes into the fragment field because contentPrintThread
							// reads printContent from there.
							PayOrderHistoryFragment.this.printContent = printContent;
							new contentPrintThread().start();
						}
					});
					lvHistory.setAdapter(verifyHistoryAdapter);
				}
				else if (msg.what == 0)
				{
					Toast.makeText(getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT)
							.show();
				}
				else
				{
					Toast.makeText(getActivity(), "数据加载异常", Toast.LENGTH_SHORT).show();
				}
				super.handleMessage(msg);
			}
		};
		new Thread()
		{
			public void run()
			{
				Message msg = new Message();
				try
				{
					// The fragment must still be attached when this runs, since the application is
					// reached through getActivity().
					AppContext ac = (AppContext) getActivity().getApplication();
					String result = ac.getPayOrderHostory("1");
					JSONObject json = new JSONObject(result);
					// errcode "00000" passes the "root" string to the handler for parsing; any
					// other code passes errmsg.
					if (json.getString("errcode").equals("00000"))
					{
						msg.what = 1;
						msg.obj = json.getString("root");
					}
					else
					{
						msg.what = 0;
						msg.obj = json.getString("errmsg");
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);

			}

		}.start();

	}



	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	private class contentPrintThread extends Thread
	{
		public void run()
		{
			super.run();
			try
			{
				mUsbThermalPrinter.start(0);
				mUsbThermalPrinter.reset();
				mUsbThermalPrinter.setAlgin(0);
				mUsbThermalPrinter.setLeftIndent(0);
				mUsbThermalPrinter.setLineSpace(1);

				// wordFont is 2 here, so of the four branches only setFontSize(2) runs.
				int wordFont = 2;
				if (wordFont == 4)
				{
					mUsbThermalPrinter.setFontSize(2);
					mUsbThermalPrinter.enlargeFontSize(2, 2);
				}
				else if (wordFont == 3)
				{
					mUsbThermalPrinter.setFontSize(1);
					mUsbThermalPrinter.enlargeFontSize(2, 2);

				}
				else if (wordFont == 2)
				{
					mUsbThermalPrinter.setFontSize(2);
				}
				else if (wordFont == 1)
				{
					mUsbThermalPrinter.setFontSize(1);
				}
				mUsbThermalPrinter.setGray(2);
				mUsbThermalPrinter.addString(printContent);
				mUsbThermalPrinter.printString();
				mUsbThermalPrinter.walkPaper(20);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				String Result = e.toString();
				// Exceptions are told apart by their toString text, which for an exception without
				// a message is just the class name; only the no-paper case sets state.
				if (Result.equals("com.zenridex.tps550.api.printer.NoPaperException"))
				{
					nopaper = true;
				}
				else if (Result.equals("com.zenridex.tps550.api.printer.OverHeatException"))
				{
					Log.i("info", "info");
				}
				else
				{
					Log.i("info", "info");
				}
			}
			finally
			{
				try
				{
					// When paper runs out, the UI is told and stop() is not called; otherwise
					// stop() runs, after a successful print as well.
					if (nopaper)
					{
						handler.sendMessage(handler.obtainMessage(NOPAPER, 1, 0, null));
						nopaper = false;
					}
					else
					{
						mUsbThermalPrinter.stop();
					}
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
			}
		}
	}

	private class MyHandler extends Handler
	{
		@Override
		public void handleMessage(Message mesg)
		{
			// This class posts only NOPAPER to this handler; any other what falls to the generic
			// print-error toast.
			switch (mesg.what)
			{
			case NOPAPER:
				Toast.makeText(getActivity(), "缺纸，请添加!", Toast.LENGTH_LONG).show();
				break;
			default:
				Toast.makeText(getActivity(), "Print Error!", Toast.LENGTH_LONG).show();
				break;
			}
		}
	}
}
