/*
 * Binds a list of rental beans to item_back rows that show name, rent, deposit and start time,
 * each with a tick box. A tick is written straight into that row's bean. After every change, the
 * whole shared list goes to the Onclick callback, so the caller reads the ticked set from the same
 * list it gave the constructor.
 */
package com.pridavan.android_verify_app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.bean.GoodesBean;

import java.util.List;

public class BackAdapter extends BaseAdapter {

	private Context activityContext;
	/**
	 * The constructor stores the caller's list reference, so ticks change the caller's beans, and
	 * getCount reflects any size change the caller makes before the next redraw.
	 */
	private List<GoodesBean> goods;
	private Onclick onclick;

	public BackAdapter(List<GoodesBean> goods, Context context,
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
		// New views are built only when there is no row to recycle; a recycled row reuses the
		// holder kept in its tag, so every row must come from the same item_back layout.
		if (convertView == null) {
			convertView = LayoutInflater.from(activityContext).inflate(
					R.layout.item_back, null);
			holder = new ViewHolder();
			holder.tvGoodsName = (TextView) convertView
					.findViewById(R.id.tv_rent_name);
			holder.tvGoodsStatu = (TextView) convertView
					.findViewById(R.id.tv_rent_statu);
			holder.tvGoodsZmoney = (TextView) convertView
					.findViewById(R.id.tv_rent_zmoney);
			holder.tvGoodsYmoney = (TextView) convertView
					.findViewById(R.id.tv_rent_ymoney);
			holder.tvRentTime = (TextView) convertView
					.findViewById(R.id.tv_rent_time);
			holder.cbBack = (CheckBox) convertView.findViewById(R.id.cb_back);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		

		holder.tvGoodsName.setText(goods.get(position).getName());
		holder.tvGoodsZmoney.setText("租金:¥" + goods.get(position).getRentmoney());
		holder.tvGoodsYmoney.setText("押金:¥" + goods.get(position).getDepositmoney());
		holder.tvRentTime.setText("租赁时间:" + goods.get(position).getRentstarttime());
		
		
		// A recycled row keeps its old listener and tick: the listener is removed before the tick is
		// set from this row's bean, then a new one is set to point it at the current position.
		holder.cbBack.setOnCheckedChangeListener(null);
		holder.cbBack.setChecked(goods.get(position).isChecked());
		holder.cbBack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// position is captured for this binding only, and the listener is replaced on
				// every getView, so a recycled row updates the bean it currently shows.
				goods.get(position).setChecked(isChecked);
				onclick.data(goods);
			}
		});

		return convertView;
	}

	public class ViewHolder {
		public TextView tvGoodsName;
		public TextView tvGoodsStatu;
		public TextView tvGoodsZmoney;
		public TextView tvGoodsYmoney;
		public TextView tvRentTime;
		public CheckBox cbBack;
	}
	
	/**
	 * Called after each tick change with the full list, ticked and unticked beans alike.
	 */
	public interface Onclick {
		void data(List<GoodesBean> goods);
	}
}
