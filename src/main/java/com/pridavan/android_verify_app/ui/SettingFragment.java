/*
 * Settings screen for a print switch, a front or back camera choice, the system network settings,
 * an update check and logout. onCreateView binds the views and fills them from AppContext, the
 * installed package info and the cameraId preference; onClick then dispatches by view id. The
 * update check runs the server call on a worker thread and posts its outcome as a Message code to
 * a Handler made on the calling thread, which then shows a dialog or a toast.
 */
package com.pridavan.android_verify_app.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridavan.android_verify_app.AppContext;
import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.common.PackageUtils;
import com.jx.util.SpFile;
import com.pridavan.android_verify_app.common.UIHelper;
import com.pridavan.android_verify_app.dialog.UpdateDialog;

import org.json.JSONObject;

public class SettingFragment extends Fragment implements View.OnClickListener {
	private ImageView ivBack;
	private ImageView settingPrintOn;
	private ImageView settingPrintOff;
	private RelativeLayout printOnOff;
	private RelativeLayout settingNetWork;
	private RelativeLayout checkVersion;
	private RelativeLayout setting_camera;//前后置摄像头
	private Button loginOut;
	private TextView settingVersionText;
	private AppContext appContext;
	private ImageView setting_camera_on;
	private int cameraId = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.verify_setting, null);

		this.ivBack = (ImageView) view.findViewById(R.id.setting_back);
		this.settingPrintOn = (ImageView) view.findViewById(R.id.setting_print_on);
		this.settingPrintOff = (ImageView) view.findViewById(R.id.setting_print_off);
		this.printOnOff = (RelativeLayout) view.findViewById(R.id.setting_print_on_off);
		this.settingNetWork = (RelativeLayout) view.findViewById(R.id.setting_network);
		this.checkVersion = (RelativeLayout) view.findViewById(R.id.setting_check_version);
		this.loginOut = (Button) view.findViewById(R.id.btn_loginout);
		this.settingVersionText = (TextView) view.findViewById(R.id.setting_version_text);
		this.ivBack.setOnClickListener(this);
		this.printOnOff.setOnClickListener(this);
		this.settingNetWork.setOnClickListener(this);
		this.checkVersion.setOnClickListener(this);
		this.loginOut.setOnClickListener(this);

		appContext = (AppContext) getActivity().getApplication();

		// Exactly one of the two print icons is shown; onClick later reads their visibility, not
		// AppContext, to decide which way to toggle.
		if (appContext.isPrintOn()) {
			settingPrintOff.setVisibility(View.GONE);
			settingPrintOn.setVisibility(View.VISIBLE);
		} else {
			settingPrintOff.setVisibility(View.VISIBLE);
			settingPrintOn.setVisibility(View.GONE);
		}
		try {
			PackageInfo packageInfo;
			packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
			// On NameNotFoundException the label is left unchanged.
			settingVersionText.setText("检查新版本" + "(" + packageInfo.versionName + ")");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace(System.err);
		}
		/**
		 * 前后置设置
		 * 0 后置   1 前置
		 * */
		setting_camera_on = (ImageView) view.findViewById(R.id.setting_camera_on);
		setting_camera = (RelativeLayout) view.findViewById(R.id.setting_camera);
		// Any stored value other than 0 is shown as the front camera.
		cameraId = SpFile.getInt("cameraId");
		if (cameraId == 0) {
			setting_camera_on.setImageResource(R.drawable.y_hou);
		}else{
			setting_camera_on.setImageResource(R.drawable.y_qian);
		}
		//设置前后置摄像机
		setting_camera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles between 0 and 1 and saves the new value at once; a stored value such as
				// 2 shows the front icon, and the first tap resets it to 0.
				if (cameraId == 0) {
					cameraId = 1;
					SpFile.putInt("cameraId", 1);
					setting_camera_on.setImageResource(R.drawable.y_qian);
				}else{
					cameraId = 0;
					SpFile.putInt("cameraId", 0);
					setting_camera_on.setImageResource(R.drawable.y_hou);
				}
			}
		});
		return view;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		/**
		 * 退出登录
		 * */
		case R.id.btn_loginout:
			// Clears saved login data, opens LoginActivity and finishes the host activity.
			AppContext appContext = (AppContext) getActivity().getApplication();
			appContext.cleanLoginInfo();
			Toast.makeText(getActivity(), "退出成功", Toast.LENGTH_SHORT).show();
			Intent intentLoginOut = new Intent(getActivity(), LoginActivity.class);
			getActivity().startActivity(intentLoginOut);
			getActivity().finish();
			break;

			/**
			 * 回退到首页
			 * */
		case R.id.setting_back:
			Intent intentMain = new Intent(getActivity(), Main.class);
			getActivity().startActivity(intentMain);
			getActivity().finish();
			break;

			/**
			 * 检查更新
			 * */
		case R.id.setting_check_version:
			// Without a network the update check is not started and a toast is shown instead.
			if (!this.appContext.isNetworkConnected())
				UIHelper.ToastMessage(getActivity(), R.string.network_not_connected);
			else
				updateVesion();
			break;

			/**
			 * 网络设置
			 * */
		case R.id.setting_network:
			// Above API 10 the generic settings action is launched from the fragment with request
			// code 1; older versions target the Settings component directly from the activity with
			// request code 0.
			if (Build.VERSION.SDK_INT > 10) {
				Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
				startActivityForResult(intent, 1);

			} else {
				Intent intent = new Intent();
				ComponentName component = new ComponentName("com.android.settings","com.android.settings.Settings");
				intent.setComponent(component);
				intent.setAction("android.intent.action.VIEW");
				getActivity().startActivityForResult(intent, 0);
			}
			break;

			/**
			 * 打印设置
			 * */
		case R.id.setting_print_on_off:
			AppContext ac = (AppContext) getActivity().getApplication();
			// Only the exact on-state, with the off icon gone and the on icon visible, switches
			// printing off; any other combination switches it on.
			if (View.GONE == settingPrintOff.getVisibility() && View.VISIBLE == settingPrintOn.getVisibility()) {
				settingPrintOff.setVisibility(View.VISIBLE);
				settingPrintOn.setVisibility(View.GONE);
				ac.setPrintOn(false);
			} else {
				settingPrintOff.setVisibility(View.GONE);
				settingPrintOn.setVisibility(View.VISIBLE);
				ac.setPrintOn(true);
			}
			// The toast reads the state back from AppContext after the change.
			Toast.makeText(getActivity(), "打印:" + (ac.isPrintOn() ? "开" : "关"), Toast.LENGTH_SHORT).show();
			break;
		}

	}

	private void updateVesion() {
		// Created on the thread that calls updateVesion, which is the UI thread when reached from
		// onClick, so handleMessage runs there. Codes: 1 carries the server JSON, 0 means no
		// DownPath or a runtime failure, and -1 means any other exception.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A screen left meanwhile has no activity to show the answer on.
				if (!isAdded()) {
					return;
				}
				if (msg.what == 1) {
					try {
						String result = msg.obj.toString();
						Log.e("result", result);
						JSONObject json = new JSONObject(result);
						String version = PackageUtils.getVersionName(getActivity());

						// The server's VersionCode is compared as a string with the installed
						// version name; any difference, older or newer, opens UpdateDialog with
						// DownPath.
						if (!json.getString("VersionCode").equals(version)) {
							new UpdateDialog(json.getString("DownPath"), getActivity());
						} else {
							UIHelper.ToastMessage(getActivity(), "已是最新版本，无需更新");
						}
					} catch (Exception e) {

						e.printStackTrace();
						UIHelper.ToastMessage(getActivity(), "更新版本失败");
					}
				} else if (msg.what == 0) {
					UIHelper.ToastMessage(getActivity(), "更新版本失败");
				} else if (msg.what == -1) {
					UIHelper.ToastMessage(getActivity(), "更新版本失败，请稍后重试！！！");
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					AppContext ac = (AppContext) getActivity().getApplication();
					String result = ac.updateVesion(PackageUtils.getVersionName(getActivity()));
					// Parsed here only to test for DownPath; the raw string is sent on and parsed
					// again in the handler.
					JSONObject json = new JSONObject(result);

					if (json.has("DownPath")) {
						msg.what = 1;
						msg.obj = result;
					} else {
						msg.what = 0;
						msg.obj = "";
					}
				} catch (Exception e) {
					// JSONException is a checked exception, so unparseable output lands in the -1
					// branch, while runtime failures give code 0.
					if (e instanceof RuntimeException) {
						msg.what = 0;
						msg.obj = e.getMessage();
					} else {
						msg.what = -1;
						msg.obj = e;
						e.printStackTrace();
					}
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

}
