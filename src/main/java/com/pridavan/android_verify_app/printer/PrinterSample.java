/*
 * Builds one receipt body from either a card spending record or an e-ticket consumption, then
 * prints it on the terminal printer between a fixed header, separators and a footer. Subclasses
 * receive the outcome text through displayPrinterInfo, and a RuntimeException from the printer
 * service through onDeviceServiceCrash.
 */
package com.pridavan.android_verify_app.printer;

import android.content.Context;

import com.landicorp.android.eptapi.device.Printer;
import com.pridavan.android_verify_app.bean.GdsConsume;
import com.pridavan.android_verify_app.bean.SpendRecordEntity;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 终端打印机打印消费凭证:一卡通消费记录或电子票核销。打印结果交 displayPrinterInfo。
 */
public abstract class PrinterSample {

	protected Context context;
	private String content;

	public PrinterSample(Context context, SpendRecordEntity.SpendRecordBean record) {
		this.context = context;
		this.content = "商户：" + record.getCompanyName()
				+ "\n订单号：" + record.getSSTransaction()
				+ "\n卡号：" + record.getSSOCardId()
				+ "\n消费金额：" + record.getConsumptionPrices() + "元"
				+ "\n收银员：" + record.getCashierUserName()
				+ "\n消费时间：" + record.getConsumptionTime();
	}

	public PrinterSample(Context context, GdsConsume consume) {
		this.context = context;
		this.content = "商户：" + consume.getName()
				+ "\n产品名称：" + consume.getProductName()
				+ "\n游客姓名：" + consume.getContactName()
				+ "\n电子票号：" + consume.getCurrNo()
				+ "\n消费数量：" + consume.getValidSize()
				+ (consume.getChildSize() > 0 ? "\n儿童数量：" + consume.getChildSize() : "")
				+ "\n消费日期：" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public void startPrint() {
		try {
			Printer printer = Printer.getInstance();
			printer.printText("          消费凭证\n");
			printer.printText("--------------------------------\n");
			printer.printText(content + "\n");
			printer.printText("--------------------------------\n");
			printer.printText("   请妥善保管您的打印凭证\n");
			printer.feedLine(3);
			// Any status other than Printer.ERROR_NONE is shown together with its numeric code.
			int code = printer.start();
			displayPrinterInfo(code == Printer.ERROR_NONE ? "打印成功" : "打印失败(" + code + ")");
		} catch (RuntimeException e) {
			e.printStackTrace();
			onDeviceServiceCrash();
		}
	}

	protected abstract void onDeviceServiceCrash();

	protected abstract void displayPrinterInfo(String info);
}
