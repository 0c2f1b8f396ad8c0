/*
 * Shows OrderBean lines with product name, sale price prefixed by ¥, and sale count, plus add and
 * reduce buttons that edit the count in place. Each click parses the count shown in the row and
 * writes the new value as a string to both the TextView and the bean. It then hands the whole list
 * to the Onclick callback, without calling notifyDataSetChanged.
 */
package com.pridavan.android_verify_app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.bean.OrderBean;

import java.util.ArrayList;
import java.util.List;

public class SaleTicketAdapter extends BaseAdapter {
	private Context activityContext;
	private Onclick onclick;
	private List<OrderBean> consumes;

	public SaleTicketAdapter(ArrayList<OrderBean> goods,
			Context activityContext, Onclick onclick) {
		this.consumes = goods;
		this.activityContext = activityContext;
		this.onclick = onclick;

	}

	@Override
	public int getCount() {
		// Equivalent to consumes.size(), since a size is never negative.
		return consumes.size() > 0 ? consumes.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return consumes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public class ViewHolder {
		public TextView tvGoodsName;
		public TextView tvGoodsPrice;
		public TextView tvGoodsNum;
		public ImageView ivReduce;
		public ImageView ivAdd;
		public ImageView ivDelete;
		public LinearLayout ll_pOpreation;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(activityContext).inflate(
					R.layout.item_lv_ticket, null);
			holder = new ViewHolder();
			holder.tvGoodsName = (TextView) convertView
					.findViewById(R.id.tv_goods_name);
			holder.tvGoodsPrice = (TextView) convertView
					.findViewById(R.id.tv_goods_price);
			holder.tvGoodsNum = (TextView) convertView
					.findViewById(R.id.tv_goods_num);
			holder.ivReduce = (ImageView) convertView
					.findViewById(R.id.item_pReduce);
			holder.ivAdd = (ImageView) convertView
					.findViewById(R.id.item_pAdd);
			holder.ivDelete = (ImageView) convertView
					.findViewById(R.id.item_pDelete);
			holder.ll_pOpreation = (LinearLayout) convertView
					.findViewById(R.id.ll_pOpreation);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tvGoodsName.setText(consumes.get(position).getProductsName());
		holder.tvGoodsPrice.setText("¥"
				+consumes.get(position).getSalePrice());
		holder.tvGoodsNum.setText( consumes.get(position).getSaleCount());
		// Final copy so the click listeners can reach this row's views.
		final ViewHolder finalHolder = holder;
		holder.ivAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The count is read from the TextView rather than the bean, so the text must be an
				// integer string; for example, "2" becomes 3 and is shown and stored as "3".
				int num =Integer.valueOf(finalHolder.tvGoodsNum.getText().toString().trim());
				num=num+1;
				finalHolder.tvGoodsNum.setText(""+num);
				consumes.get(position).setSaleCount(""+num);
				onclick.onclick(consumes);
			}
		});
		holder.ivReduce.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int num =Integer.valueOf(finalHolder.tvGoodsNum.getText().toString().trim());
				// The count stops at 0: at "0" the click changes nothing and the callback is not
				// called.
				if (num >= 1) {
					num=num-1;
					finalHolder.tvGoodsNum.setText(""+num);
					consumes.get(position).setSaleCount(""+num);
					onclick.onclick(consumes);
				}
			}
		});
		return convertView;
	}

	/**
	 * Receives the adapter's list after each count change.
	 */
	public interface Onclick {
		void onclick(List<OrderBean> list);

	}

}
