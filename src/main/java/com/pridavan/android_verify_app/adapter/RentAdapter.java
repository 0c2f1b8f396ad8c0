/*
 * Lets the user pick quantities of rental goods in item_product rows. Minus moves one unit from
 * the bean's num back to its stock, and plus moves one unit from stock to num. After each change
 * the list redraws, and the whole shared list goes to the Onclick callback together with a price
 * string.
 */
package com.pridavan.android_verify_app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.bean.GoodesBean;

import java.util.List;

public class RentAdapter extends BaseAdapter {

	private Context activityContext;
	private List<GoodesBean> goods;
	private Onclick onclick;

	public RentAdapter(List<GoodesBean> goods, Context context,
			Onclick onclick) {
		this.activityContext = context;
		this.goods = goods;
		this.onclick = onclick;
	}

	@Override
	public int getCount() {
		return goods.size();
	}

	@Override
	public Object getItem(int position) {
		return goods.get(position);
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
					R.layout.item_product, null);
			holder = new ViewHolder();
			holder.tvGoodsName = (TextView) convertView
					.findViewById(R.id.item_pName);
			holder.tvGoodsPrice = (TextView) convertView
					.findViewById(R.id.item_pPrice);
			holder.tvGoodsNum = (TextView) convertView
					.findViewById(R.id.item_pNum);
			holder.ivReduce = (ImageView) convertView
					.findViewById(R.id.item_pReduce);
			holder.ivAdd = (ImageView) convertView
					.findViewById(R.id.item_pAdd);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		
		holder.tvGoodsName.setText(goods.get(position).getName());
		// Only name and count are bound; the price view in the holder keeps whatever the layout
		// gives it.
		holder.tvGoodsNum.setText(""+goods.get(position).getNum());
		
		holder.ivReduce.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Minus does nothing at a num of 0, so this button never pushes num below 0. For
				// example, num 1 and stock 4 become num 0 and stock 5.
				if (goods.get(position).getNum()!=0) {
					goods.get(position).setNum(goods.get(position).getNum()-1);
					goods.get(position).setStock(goods.get(position).getStock()+1);
					notifyDataSetChanged();
					// price is never changed, so both buttons pass the string "0.0"; the beans in
					// the list are the only changing data the callback receives.
					double price=0;
					onclick.data(""+price, goods);
				}
			}
		});
		holder.ivAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Plus does nothing at a stock of 0. For example, num 0 and stock 2 become num 1
				// and stock 1, and after one more tap, at num 2 and stock 0, further taps are
				// ignored.
				if (goods.get(position).getStock()!=0) {
					goods.get(position).setNum(goods.get(position).getNum()+1);
					goods.get(position).setStock(goods.get(position).getStock()-1);
					notifyDataSetChanged();
					double price=0;
					onclick.data(""+price, goods);
				}
			}
		});

		return convertView;
	}

	public class ViewHolder {
		public TextView tvGoodsName;
		public TextView tvGoodsPrice;
		public TextView tvGoodsNum;
		public ImageView ivReduce;
		public ImageView ivAdd;
	}
	
	public interface Onclick {
		/**
		 * Called after every change to a quantity, with the whole list, including rows whose num
		 * is 0.
		 */
		void data(String price, List<GoodesBean> goods);
	}
}
