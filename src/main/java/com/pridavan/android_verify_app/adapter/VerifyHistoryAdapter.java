/*
 * Lists SpendRecordBean spending records, each row showing a multi-line summary and the company
 * name, with a reprint button. The summary is built from the transaction number, card id, amount,
 * cashier and time. When printing is enabled in AppContext, the button asks for confirmation and
 * then runs PrinterSample for that record as many times as the login info's TC_PrintCount gives.
 * On first inflation, the ViewHolder caches all row views found in verify_history_item.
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
import com.pridavan.android_verify_app.bean.SpendRecordEntity.SpendRecordBean;
import com.pridavan.android_verify_app.printer.PrinterSample;

import java.util.List;

/**
 * 核销记录的listView适配器
 */
public class VerifyHistoryAdapter extends BaseAdapter {
	private Context activityContext;

	private List<SpendRecordBean> consumes;

	public VerifyHistoryAdapter(List<SpendRecordBean> mDataLit,
			Context activityContext) {
		this.consumes = mDataLit;
		this.activityContext = activityContext;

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

	public class ViewHolder {
		public TextView strName;
		public TextView cardno;
		public TextView verifyTime;
		public TextView notSpend;
		public TextView hasSpend;
		public TextView returnSpend;
		public TextView checked;
		public TextView notChildSpend;
		public TextView hasChildSpend;
		public TextView returnChildSpend;
		public TextView checkedChild;
		public Button rePrint;
		public TextView tvAdult;
		public LinearLayout childContent;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(activityContext).inflate(
					R.layout.verify_history_item, null);
			holder = new ViewHolder();
			holder.strName = (TextView) convertView
					.findViewById(R.id.verify_title);
			holder.cardno = (TextView) convertView
					.findViewById(R.id.verify_code);
			holder.verifyTime = (TextView) convertView
					.findViewById(R.id.verify_time);
			holder.rePrint = (Button) convertView
					.findViewById(R.id.verify_record_reprint);
			holder.notSpend = (TextView) convertView
					.findViewById(R.id.verify_not);
			holder.hasSpend = (TextView) convertView
					.findViewById(R.id.verify_had);
			holder.returnSpend = (TextView) convertView
					.findViewById(R.id.verify_return);
			holder.checked = (TextView) convertView
					.findViewById(R.id.verify_checked);
			holder.notChildSpend = (TextView) convertView
					.findViewById(R.id.child_verify_not);
			holder.hasChildSpend = (TextView) convertView
					.findViewById(R.id.child_verify_had);
			holder.returnChildSpend = (TextView) convertView
					.findViewById(R.id.child_verify_return);
			holder.checkedChild = (TextView) convertView
					.findViewById(R.id.child_verify_checked);
			holder.tvAdult = (TextView) convertView
					.findViewById(R.id.tv_adult);
			holder.childContent=(LinearLayout) convertView
					.findViewById(R.id.ll_child_content);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A new listener is set on each getView call, so a recycled button prints the record at
		// its current position. The listener casts the application context to AppContext, which
		// throws ClassCastException unless the app's Application class is AppContext.
		holder.rePrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 重新打印交易凭证
				final AppContext mContext = (AppContext) activityContext.getApplicationContext();
				if (mContext.isPrintOn()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							activityContext);
					builder.setTitle("打印提示");
					builder.setMessage("确定要重复打印电子票消费信息？");
					builder.setPositiveButton("打印",
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									// The two hooks are overridden with empty bodies, so crash and
									// printer info events produce nothing in this row.
									PrinterSample printerSample = new PrinterSample(
											activityContext,
											consumes.get(position)) {

										@Override
										protected void onDeviceServiceCrash() {

										}

										@Override
										protected void displayPrinterInfo(
												final String pstrInfo) {
										}
									};
									// An empty TC_PrintCount prints once. Otherwise it is parsed
									// as an integer and startPrint runs that many times on the
									// same PrinterSample, so "2" prints twice and "0" prints
									// nothing.
									if(!mContext.getLoginInfo().getTC_PrintCount().equals("")){
										for(int i =0;i<Integer.valueOf(mContext.getLoginInfo().getTC_PrintCount());i++){
											printerSample.startPrint();
										}
									}else{
										printerSample.startPrint();
									}
								}
							});
					// Cancel only closes the dialog, without printing.
					builder.setNegativeButton("取消",
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
					builder.create().show();

				} else {
					Toast.makeText(activityContext, "你还没开启打印功能哦", Toast.LENGTH_SHORT).show();
				}

			}
		});
		holder.rePrint.setTag(consumes.get(position));
		// Each part is added only when present. A null transaction leaves the title empty, and a
		// card id that is null or empty adds nothing; a transaction T1 with card C9 gives the
		// order line followed by a card line.
		String title = "";
		if (consumes.get(position).getSSTransaction() != null) {
			title = "订单号:" + consumes.get(position).getSSTransaction();
		}

		if (consumes.get(position).getSSOCardId() != null) {
			title += consumes.get(position).getSSOCardId().equals("") ? ""
					: ("\n卡号：" + consumes.get(position).getSSOCardId());
		}

		// Amount, cashier and time are always appended, so a null value among them shows as the
		// text null.
		holder.strName
				.setText(title
						+ "\n消费金额："
						+ consumes.get(position).getConsumptionPrices()
						+ "元"
						+ "\n收银员："
						+ consumes.get(position).getCashierUserName()
						+ "\n消费时间："
						+ consumes.get(position).getConsumptionTime());
		holder.cardno.setText(consumes.get(position).getCompanyName());

		return convertView;
	}
}
