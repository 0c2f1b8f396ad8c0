/*
 * Lists past verification orders in verify_oder_item rows, each showing a time, an order or trade
 * number, the product lines and a reprint button. The reprint button checks the print switch on
 * AppContext. If printing is on, it asks for confirmation in a dialog, and only the "打印" choice
 * hands the row's OrderEntity to the Onclick callback. With printing off, it only shows a toast.
 */
package com.pridavan.android_verify_app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridavan.android_verify_app.AppContext;
import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.bean.OrderEntity;

import java.util.ArrayList;
import java.util.List;

public class OrderAdapter extends BaseAdapter{

	private Context activityContext;
	private List<OrderEntity> consumes;
	private Onclick onclick;
	
	/**
	 * Keeps the caller's list by reference; getCount and getView read it on every call, so the
	 * caller's changes appear on the next redraw.
	 */
	public OrderAdapter(ArrayList<OrderEntity> consumes, Context activityContext, Onclick onclick){
		this.consumes = consumes;
		this.activityContext = activityContext;
		this.onclick = onclick;
	}
	
	@Override
	public int getCount() {
		return consumes.size();
	}

	@Override
	public Object getItem(int position) {
		return consumes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(activityContext).inflate(
					R.layout.verify_oder_item, null);
			holder = new ViewHolder();
			holder.strName = (TextView) convertView
					.findViewById(R.id.verify_title);
			holder.cardno = (TextView) convertView
					.findViewById(R.id.verify_code);
			holder.verifyTime = (TextView) convertView
					.findViewById(R.id.verify_time);
			holder.rePrint = (Button) convertView
					.findViewById(R.id.verify_record_reprint);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.rePrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The application object must be an AppContext; any other type makes this cast
				// throw ClassCastException.
				AppContext mContext = (AppContext) activityContext.getApplicationContext();
				if (mContext.isPrintOn()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
					builder.setTitle("打印提示");
					builder.setMessage("确定要重复打印电子票消费信息？");
					builder.setPositiveButton("打印", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onclick.onclick(consumes.get(position));
						}
					});
					// Cancel has an empty handler: the dialog closes by itself and nothing is
					// printed.
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();

				}
				else {
					Toast.makeText(activityContext, "你还没开启打印功能哦", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		holder.rePrint.setTag(consumes.get(position));
		
		holder.verifyTime.setText(consumes.get(position).getOld_Time());

		// 含&的编号显示为交易号，否则为订单号
		String text = "";
		// For example, an id of "A&B" is shown as "交易号:A", since only the part before the first &
		// is kept.
		if(consumes.get(position).getOld_Id().contains("&")){
			text = "交易号:" + consumes.get(position).getOld_Id().split("&")[0];
		}
		else{
			text = "订单号:" + consumes.get(position).getOld_Id();
		}

		holder.cardno.setText(text);

		String content = "";
		// Builds one line per product: the name, six spaces, "x" and the sale count, then a
		// newline. For example, two items give "Tea      x2\nCake      x1\n". An order with no
		// data leaves the title empty.
		for (int i = 0; i < consumes.get(position).getData().size(); i++) {

			content += consumes.get(position).getData().get(i)
					.getProductsName()
					+ "      x"
					+ consumes.get(position).getData().get(i).getSaleCount()
					+ "\n";
		}
		holder.strName.setText(content);

		return convertView;
	}


	public class ViewHolder {
		public TextView strName;
		public TextView cardno;
		public TextView verifyTime;
		public Button rePrint;
		public LinearLayout childContent;
	}
	
	public interface Onclick {
		void onclick(OrderEntity order);
	}
}
