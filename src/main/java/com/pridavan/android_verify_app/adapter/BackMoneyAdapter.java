/*
 * Shows goods in one of two layouts, chosen once by the constructor's type. Type 1 gives a
 * read-only grid cell with name, price and stock; any other value gives a cart row with minus,
 * plus and delete buttons. In the cart layout each button reports the product id to the Onclick
 * callback and may remove the row from the shared list. It then passes the list back through list
 * and redraws. The list is the caller's own, so removals here change it too.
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
import com.pridavan.android_verify_app.common.UIHelper;

import java.util.List;

public class BackMoneyAdapter extends BaseAdapter {

	private Context activityContext;
	/**
	 * Fixed after construction, so every recycled row carries a holder built by the same getView
	 * branch.
	 */
	private int type = 1;
	private List<GoodesBean> goods;
	private Onclick onclick;

	public BackMoneyAdapter(List<GoodesBean> goods, Context context,
			int type, Onclick onclick) {
		this.activityContext = context;
		this.type = type;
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
		if (type == 1) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(activityContext).inflate(
						R.layout.item_gv_goods, null);
				holder = new ViewHolder();
				holder.tvGoodsName = (TextView) convertView
						.findViewById(R.id.tv_goods_name);
				holder.tvGoodsPrice = (TextView) convertView
						.findViewById(R.id.tv_goods_price);
				holder.tvGoodsNum = (TextView) convertView
						.findViewById(R.id.tv_goods_stock);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.tvGoodsName.setText(goods.get(position).getName());
			holder.tvGoodsPrice.setText(goods.get(position).getPrice());
			holder.tvGoodsNum
					.setText("库存：" + goods.get(position).getStock());
			// A PL_Stock of "0" hides the stock line; any other value, null included, shows it.
			if ("0".equals(goods.get(position).getPL_Stock())) {
				holder.tvGoodsNum.setVisibility(View.INVISIBLE);
			} else {
				holder.tvGoodsNum.setVisibility(View.VISIBLE);
			}
		} else {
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
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.tvGoodsName.setText(goods.get(position).getName());
			holder.tvGoodsPrice.setText("¥"+goods.get(position).getPrice());
			// The count is joined to an empty string so setText receives text rather than an int,
			// which it would read as a resource id.
			holder.tvGoodsNum.setText(""+goods.get(position).getNum());

			holder.ivReduce.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// At a count of 1, reduce is told the id and the row is removed from the
					// shared list. Above 1, this adapter leaves the bean's count as it is and only
					// calls reduce, list and a redraw.
					if (goods.get(position).getNum() == 1) {
						onclick.reduce(goods.get(position).getId());
						goods.remove(position);
						onclick.list(goods);
						BackMoneyAdapter.this.notifyDataSetChanged();
					} else {
						onclick.reduce(goods.get(position).getId());
						onclick.list(goods);
						BackMoneyAdapter.this.notifyDataSetChanged();
					}
				}
			});
			holder.ivAdd.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Adding is allowed when PL_Stock is "0" or stock is not 0. For example,
					// PL_Stock "1" with stock 0 shows the shortage toast, while PL_Stock "0" with
					// stock 0 still adds.
					if ("0".equals(goods.get(position).getPL_Stock()) || goods.get(position).getStock()!=0) {
						onclick.add(goods.get(position).getId());
						onclick.list(goods);
						BackMoneyAdapter.this.notifyDataSetChanged();
					} else {
						UIHelper.ToastMessage(activityContext, "库存数量不足");
					}
				}
			});
			holder.ivDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The id and count are read before remove, because afterwards position points
					// at the next bean or past the end of the list.
					onclick.delete(goods.get(position).getId(), goods
							.get(position).getNum());
					goods.remove(position);
					onclick.list(goods);
					BackMoneyAdapter.this.notifyDataSetChanged();
				}
			});
		}

		return convertView;
	}

	public class ViewHolder {
		public TextView tvGoodsName;
		public TextView tvGoodsPrice;
		public TextView tvGoodsNum;
		public ImageView ivReduce;
		public ImageView ivAdd;
		public ImageView ivDelete;
	}
	
	/**
	 * reduce, add and delete get the product id, and delete also gets the count the row held; each
	 * button tap that goes through then calls list with the updated list.
	 */
	public interface Onclick {
		void list(List<GoodesBean> goods);
		void reduce(String pid);
		void delete(String pid, int number);
		void add(String pid);
	}
}
