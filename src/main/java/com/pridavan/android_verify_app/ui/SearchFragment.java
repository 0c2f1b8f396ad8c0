/*
 * Searches for an RF card with RFCardReaderSample while the fragment is active. The search
 * restarts after a read error, a device-service crash or an empty read. Each restart goes through
 * threadStart, which logs in to DeviceService again and searches after a one-second pause on a new
 * thread. Searching stops in onPause and onStop and starts again in onResume.
 */
package com.pridavan.android_verify_app.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridavan.android_verify_app.AppContext;
import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.card.RFCardReaderSample;
import com.pridavan.android_verify_app.common.StringUtils;
import com.pridavan.android_verify_app.common.UIHelper;
import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.scan.scanDecoder.ScanDecoder;

/**
 * 
 * @功能 查询界面
 */
public class SearchFragment extends Fragment implements ScanDecoder.ResultCallback {

	private String qrCode = "";

	private TextView tv_yue;
	private RFCardReaderSample rfCardSample;

	private AppContext appContext;
	Thread thread;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_search, null);
		tv_yue = (TextView)view.findViewById(R.id.tv_yue);
		// The anonymous subclass routes reader callbacks back into this fragment: a crash or the
		// string "error" triggers a retry, and any other result goes to displayInfo.
		rfCardSample = new RFCardReaderSample(getActivity()) {
			@Override
			protected void onDeviceServiceCrash() {
				threadStart();
			}

			@Override
			protected void displayRFCardInfo(String cardInfo) {
				if(cardInfo.equals("error")){
					UIHelper.ToastMessage(context, "读卡错误，请重试");
					threadStart();
				}else{
					displayInfo(cardInfo,context);
				}
			}
		};
		rfCardSample.searchCard();
		return view;
	}

	public void displayInfo(String info, Context c) {
		Log.e("cardInfo", info);
		// Searching stops for every result; only an empty result schedules a new search.
		rfCardSample.stopSearch();
		if (StringUtils.isEmpty(info)) {
			UIHelper.ToastMessage(c, "未识别到IC卡，请稍后再试");
			threadStart();
		}
	}

	private void threadStart() {
		// A failed login is only printed; the delayed search below is still scheduled.
		try {
			// 重新登录设备服务后再次寻卡
			DeviceService.login(getActivity());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Each call starts its own thread, so repeated failures each schedule a separate search
		// one second later.
		thread = new Thread() {
			public void run() {
				super.run();
				try {
					sleep(1000);
					rfCardSample.searchCard();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		};
		thread.start();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden)
			rfCardSample.searchCard();

	}

	@Override
	public void onResume() {
		super.onResume();
		if (rfCardSample != null)
			rfCardSample.searchCard();

	}

	@Override
	public void onPause() {
		super.onPause();
		rfCardSample.stopSearch();
	}

	@Override
	public void onStop() {
		super.onStop();
		rfCardSample.stopSearch();
	}

	@Override
	public void onResult(String result) {
		qrCode = result;
	}

	@Override
	public void onCancel() {

	}

	@Override
	public void onTimeout() {

	}
}
