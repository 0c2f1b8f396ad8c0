/*
 * Wraps the card reader's search. When a card passes, its uid bytes become an uppercase hex
 * string; on failure the text "error" is sent instead. Either result is posted to the main looper
 * for displayRFCardInfo. Subclasses supply the display and the reaction when the reader service
 * throws.
 */
package com.pridavan.android_verify_app.card;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.landicorp.android.eptapi.device.RFCardReader;

/**
 * 非接卡读卡:寻卡,读到卡后把卡号(十六进制)交给 displayRFCardInfo,读卡失败时交 "error"。
 * 结果在主线程回调。
 */
public abstract class RFCardReaderSample {

	protected Context context;

	/**
	 * Bound to the main looper, so results are delivered on the main thread whatever thread the
	 * listener runs on.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public RFCardReaderSample(Context context) {
		this.context = context;
	}

	public void searchCard() {
		try {
			RFCardReader.getInstance().searchCard(new RFCardReader.OnSearchListener() {
				@Override
				public void onCardPass(byte[] uid) {
					StringBuilder sb = new StringBuilder();
					for (byte b : uid) {
						// The mask gives two hex digits per byte, e.g. bytes 0x0A and -1 give
						// "0AFF".
						sb.append(String.format("%02X", b & 0xff));
					}
					show(sb.toString());
				}

				@Override
				public void onFail(int error) {
					show("error");
				}
			});
		} catch (RuntimeException e) {
			e.printStackTrace();
			handler.post(new Runnable() {
				@Override
				public void run() {
					onDeviceServiceCrash();
				}
			});
		}
	}

	public void stopSearch() {
		RFCardReader.getInstance().stopSearch();
	}

	private void show(final String info) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				displayRFCardInfo(info);
			}
		});
	}

	protected abstract void displayRFCardInfo(String cardInfo);

	protected abstract void onDeviceServiceCrash();
}
