/*
 * Shows the product lines of a single order as read-only rows, reusing the item_lv_goods cart
 * layout with its button bar hidden. Only the first OrderEntity in the list is read, so any later
 * entries are ignored and an empty list gives no rows.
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
import com.pridavan.android_verify_app.bean.OrderEntity;

import java.util.ArrayList;
import java.util.List;

public class PayAdapter extends BaseAdapter{

	private Context activityContext;
	private List<OrderEntity> consumes;
	private Onclick onclick;
	
	public PayAdapter(ArrayList<OrderEntity> consumes, Context activityContext){
		this.consumes = consumes;
		this.activityContext = activityContext;
	}
	
	@Override
	public int getCount() {
		// Returns the number of product lines in the first order, or 0 for an empty list. The list
		// view asks getView and getItem only for positions below this count, so they are never
		// reached with an empty list.
		return consumes.size()>0?consumes.get(0).getData().size():0;
	}

	@Override
	public Object getItem(int position) {
		// Uses the same index as getView: position counts through the first order's data, not
		// through the orders.
		return consumes.get(0).getData().get(position);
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
					R.layout.item_lv_goods, null);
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
			holder.ll_pOpreation = (LinearLayout)convertView.findViewById(R.id.ll_pOpreation);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Hidden on every bind, not only on inflate, so recycled rows also keep the minus, plus
		// and delete buttons out of view.
		holder.ll_pOpreation.setVisibility(View.GONE);
		holder.tvGoodsName.setText(consumes.get(0).getData().get(position).getProductsName());
		// Only the price gets a "¥" prefix; name and count are shown as the bean returns them.
		holder.tvGoodsPrice.setText("¥"+consumes.get(0).getData().get(position).getSalePrice());
		holder.tvGoodsNum.setText(consumes.get(0).getData().get(position).getSaleCount());
		
		return convertView;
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
	
	public interface Onclick {
		void onclick(OrderEntity order);
	}
}
