/*
 * Signs a user in against the configured server, and skips the form when a user id is already
 * stored. Clicks either open the server-address dialog, which saves the address and rebuilds the
 * URLs endpoints, or validate the fields and run the login on a worker thread. The worker posts
 * one Message to a UI-thread Handler: what 1 carries the UserBean to save, 0 the server's error
 * text, and -1 any other failure.
 */
package com.pridavan.android_verify_app.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.pridavan.android_verify_app.AppContext;
import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.bean.URLs;
import com.pridavan.android_verify_app.bean.User;
import com.pridavan.android_verify_app.bean.UserBean;
import com.pridavan.android_verify_app.bean.UserEntity;
import com.pridavan.android_verify_app.common.ShareCookie;
import com.pridavan.android_verify_app.common.StringUtils;
import com.pridavan.android_verify_app.common.UIHelper;
import com.pridavan.android_verify_app.dialog.SettingIpDialog;

/**
 * 登录:服务器地址与 AppId(SettingIpDialog),用户名、密码 → OneCardLogin;成功后保存登录并进入 Main。
 * 已保存登录时直接进入 Main。
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private EditText etUserName;
	private EditText etPassword;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppContext appContext = (AppContext) getApplication();
		// A stored non-blank uid means a session exists; startMain finishes this activity, and the
		// return skips inflating the layout.
		if (!StringUtils.isEmpty(appContext.getLoginInfo().getUid())) {
			startMain();
			return;
		}
		setContentView(R.layout.login);
		etUserName = (EditText) findViewById(R.id.et_username);
		etPassword = (EditText) findViewById(R.id.et_password);
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.tv_setting).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_setting:
			new SettingIpDialog(this, new SettingIpDialog.onHttpCallBack() {
				@Override
				public void onClick(String content) {
					ShareCookie.saveIP(content);
					// URLs 在类加载时读一次地址,改地址后同步过去
					URLs.HOST = URLs.HTTP + content + "/networkApi/appinterface.aspx";
					URLs.HOST_TAKE_TICKET = URLs.HTTP + content + "/openInterface/interface.aspx";
				}
			}, "请输入服务器地址", ShareCookie.getIP());
			break;
		case R.id.btn_login:
			// Both values are trimmed, so the password that is sent and later saved has no
			// surrounding spaces.
			String username = etUserName.getText().toString().trim();
			String password = etPassword.getText().toString().trim();
			if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
				UIHelper.ToastMessage(this, "用户名和密码不能为空");
			} else {
				login(username, password);
			}
			break;
		default:
			break;
		}
	}

	private void startMain() {
		startActivity(new Intent(this, Main.class));
		finish();
	}

	private void login(final String username, final String password) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("登录中，请稍后...");
		progressDialog.show();
		// The Handler is created here on the UI thread, so its callback can dismiss the dialog,
		// show toasts and start Main.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				progressDialog.dismiss();
				if (msg.what == 1) {
					UserBean bean = (UserBean) msg.obj;
					// From the reply, only the uid, terminal id and print count are used; the
					// account and password are the values the user typed.
					User user = new User();
					user.setUid(bean.getLoginUserId());
					user.setAccount(username);
					user.setPwd(password);
					user.setLoginTerminalId(bean.getLoginTerminalId());
					user.setTC_PrintCount(bean.getTC_PrintCount());
					((AppContext) getApplication()).saveLoginInfo(user);
					startMain();
				} else if (msg.what == 0) {
					UIHelper.ToastMessage(LoginActivity.this, msg.obj.toString());
				} else {
					UIHelper.ToastMessage(LoginActivity.this, "登录失败，请检查网络和服务器设置");
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					AppContext ac = (AppContext) getApplication();
					UserEntity entity = ac.login(username, password);
					// errcode "00000" takes the success branch; any other code shows errmsg when
					// present, and otherwise falls to the generic failure text.
					if ("00000".equals(entity.getErrcode())) {
						msg.what = 1;
						msg.obj = entity.getData();
					} else if (entity.getErrmsg() != null) {
						msg.what = 0;
						msg.obj = entity.getErrmsg();
					} else {
						msg.what = -1;
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				// A single message is sent after the try, whatever the outcome, and the handler
				// dismisses the progress dialog on it.
				handler.sendMessage(msg);
			}
		}.start();
	}
}
