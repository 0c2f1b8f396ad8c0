/*
 * Binds a list of GoodesBean products to rows in one of four layouts, chosen by the type given at
 * construction. On first use, getView inflates that type's layout and caches its views in a
 * ViewHolder stored as the row's tag. It then fills the name, price and count text for the row's
 * position. In types 2 and 4, the row buttons pass the product id to the caller's Onclick
 * callback, hand it the current list, and call notifyDataSetChanged so the rows are redrawn from
 * the beans.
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

/**
 * 零售管理的ListView的adapter
 */
public class SaleAdapter extends BaseAdapter {
	private Context activityContext;
	/**
	 * Read only in getView, where 3 and 4 select the item_lv_kucun and item_lv_back_money layouts.
	 * The value is fixed for the adapter's life, so every recycled row carries a holder built for
	 * the same layout.
	 */
	private int type = 1;// 1为零售管理页面 2为补录使用的适配器
	/**
	 * Holds the caller's own list object, so removals made by the type 2 buttons change the
	 * caller's list as well.
	 */
	private List<GoodesBean> goods;
	private Onclick onclick;

	public SaleAdapter(List<GoodesBean> goods, Context activityContext,
			int type, Onclick onclick) {
		super();
		this.activityContext = activityContext;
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

	/**
	 * Only the views that exist in the current type's layout are looked up and the rest stay null:
	 * tvGoodsBarcode is set only for type 3, tvGoodsBackNum only for type 4, and ivDelete only for
	 * type 2.
	 */
	public class ViewHolder {
		public TextView tvGoodsName;
		public TextView tvGoodsPrice;
		public TextView tvGoodsNum;
		public TextView tvGoodsBarcode;
		public TextView tvGoodsBackNum;
		public ImageView ivReduce;
		public ImageView ivAdd;
		public ImageView ivDelete;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// 1：零售管理GridView，2：补录数据ListView
		if (type == 1) {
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
			holder.tvGoodsNum.setText("库存：" + goods.get(position).getStock());
			// A PL_Stock of "0" hides the stock label but keeps its space, since INVISIBLE is used
			// rather than GONE. The else branch is needed because a recycled row may still be
			// hidden from an earlier item.
			if ("0".equals(goods.get(position).getPL_Stock())) {
				holder.tvGoodsNum.setVisibility(View.INVISIBLE);
			} else {
				holder.tvGoodsNum.setVisibility(View.VISIBLE);
			}
		}
		if (type == 3) {
			if (convertView == null) {
				convertView = LayoutInflater.from(activityContext).inflate(
						R.layout.item_lv_kucun, null);
				holder = new ViewHolder();
				holder.tvGoodsName = (TextView) convertView
						.findViewById(R.id.tv_goods_name);
				holder.tvGoodsPrice = (TextView) convertView
						.findViewById(R.id.tv_goods_price);
				holder.tvGoodsNum = (TextView) convertView
						.findViewById(R.id.tv_goods_stock);
				holder.tvGoodsBarcode = (TextView) convertView
						.findViewById(R.id.tv_goods_barcode);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tvGoodsName.setText(goods.get(position).getName());
			holder.tvGoodsPrice.setText(goods.get(position).getPrice());
			holder.tvGoodsNum.setText("库存:" + goods.get(position).getStock());
			holder.tvGoodsBarcode.setText("条码:"
					+ goods.get(position).getPGP_SubBarcode());
			if ("0".equals(goods.get(position).getPL_Stock())) {
				holder.tvGoodsNum.setVisibility(View.INVISIBLE);
			} else {
				holder.tvGoodsNum.setVisibility(View.VISIBLE);
			}
		} else if (type == 2) {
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
			holder.tvGoodsPrice.setText("¥" + goods.get(position).getPrice());
			holder.tvGoodsNum.setText(""+goods.get(position).getNum());
			// Listeners are set again on every getView call, so a recycled row's buttons act on
			// its current position, which is captured as final. With a count of 1 the item is also
			// removed before the callback gets the list, leaving the list one shorter; with any
			// other count only the callback is told.
			holder.ivReduce.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int num = goods.get(position).getNum();
					if (num == 1) {
						onclick.reduce(goods.get(position).getId());
						goods.remove(position);
						onclick.list(goods);
						notifyDataSetChanged();
					} else {
						onclick.reduce(goods.get(position).getId());
						onclick.list(goods);
						notifyDataSetChanged();
					}
				}
			});
			holder.ivAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Adding is allowed when PL_Stock is "0" or when stock is nonzero. For
					// example, PL_Stock "1" with stock 0 shows the low-stock toast and does not
					// call the callback.
					if ("0".equals(goods.get(position).getPL_Stock())
							|| goods.get(position).getStock() != 0) {
						onclick.add(goods.get(position).getId());
						onclick.list(goods);
						notifyDataSetChanged();
					} else {
						UIHelper.ToastMessage(activityContext, "库存数量不足");
					}
					
				}
			});
			holder.ivDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The id and current count are read before remove(position), because after the
					// removal that index points at the next item.
					onclick.delete(goods.get(position).getId(), goods.get(position).getNum());
					goods.remove(position);
					onclick.list(goods);
					notifyDataSetChanged();
				}
			});
			
		} else if (type == 4) {
			if (convertView == null) {
				convertView = LayoutInflater.from(activityContext).inflate(
						R.layout.item_lv_back_money, null);
				holder = new ViewHolder();
				holder.tvGoodsName = (TextView) convertView
						.findViewById(R.id.item_back_money_name);
				holder.tvGoodsPrice = (TextView) convertView
						.findViewById(R.id.item_back_money_price);
				holder.tvGoodsNum = (TextView) convertView
						.findViewById(R.id.item_back_money_allnum);
				holder.ivReduce = (ImageView) convertView
						.findViewById(R.id.item_back_money_reduce);
				holder.ivAdd = (ImageView) convertView
						.findViewById(R.id.item_back_money_add);
				holder.tvGoodsBackNum = (TextView) convertView
						.findViewById(R.id.item_back_money_num);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tvGoodsName.setText(goods.get(position).getName());
			holder.tvGoodsPrice.setText("¥" + goods.get(position).getPrice());
			// Type 4 shows stock in tvGoodsNum and the chosen count in tvGoodsBackNum, and its two
			// buttons keep that count between 0 and stock.
			holder.tvGoodsNum.setText(""+goods.get(position).getStock());
			holder.tvGoodsBackNum.setText(""+goods.get(position).getNum());
			holder.ivReduce.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int num = goods.get(position).getNum();
					// At a count of 0 the reduce click does nothing and the callback is not
					// called.
					if (num != 0) {
						onclick.reduce(goods.get(position).getId());
						onclick.list(goods);
						notifyDataSetChanged();
					}
				}
			});
			holder.ivAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int allnum = goods.get(position).getStock();
					int num = goods.get(position).getNum();
					// Add is refused once the count reaches stock: with stock 3 and count 3 the
					// toast appears, while with count 2 the callback is called.
					if (allnum <= num) {
						UIHelper.ToastMessage(activityContext, "数量不足");
					} else {
						onclick.add(goods.get(position).getId());
						onclick.list(goods);
						notifyDataSetChanged();
					}
				}
			});

		}

		return convertView;
	}

	/**
	 * Callbacks the adapter calls from row buttons. reduce, add and delete get the product id, and
	 * delete also gets the count it had; list follows each of them with the adapter's current
	 * list.
	 */
	public interface Onclick {
		// 减
		void reduce(String id);

		// 加
		void add(String id);

		// 删除
		void delete(String id, int num);

		void list(List<GoodesBean> list);
	}
}
