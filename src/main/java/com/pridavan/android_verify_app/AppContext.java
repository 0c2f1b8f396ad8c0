/*
 * Application singleton that the rest of the app reaches through getAppContext. It keeps settings
 * in the private app_config preferences and stores or clears the logged-in user across
 * ShareCookie, app_config and SpFile. It opens the printer serial port lazily and forwards server
 * calls to ApiClient with itself as context. onCreate must run before any of this, since it sets
 * the static instance and initialises SpFile. A handler sends the user back to the login screen on
 * message 1.
 */
package com.pridavan.android_verify_app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.jx.util.SpFile;
import com.pridavan.android_verify_app.api.ApiClient;
import com.pridavan.android_verify_app.bean.CardEntity;
import com.pridavan.android_verify_app.bean.FaceBean;
import com.pridavan.android_verify_app.bean.GdsConsume;
import com.pridavan.android_verify_app.bean.GdsConsumeResult;
import com.pridavan.android_verify_app.bean.GoodesBean;
import com.pridavan.android_verify_app.bean.OrderBean;
import com.pridavan.android_verify_app.bean.Result;
import com.pridavan.android_verify_app.bean.SpendRecordEntity;
import com.pridavan.android_verify_app.bean.TicketIDInfo;
import com.pridavan.android_verify_app.bean.User;
import com.pridavan.android_verify_app.bean.UserEntity;
import com.pridavan.android_verify_app.common.ShareCookie;
import com.pridavan.android_verify_app.common.UIHelper;
import com.pridavan.android_verify_app.ui.LoginActivity;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.UUID;

import android_serialport_api.SerialPort;
import com.zenridex.tps550.api.printer.UsbThermalPrinter;

import org.json.JSONArray;

/**
 * 全局应用程序类:保存设置与登录信息,转调接口
 */
public class AppContext extends Application {

	private static final String CONFIG = "app_config";
	private static final String PRINT_ON = "print_on";
	private static final String APP_UNIQUEID = "APP_UNIQUEID";

	/** 当前模块:"1" 核验 … "13" 查看工票(见 Main) */
	public static String main_type = "3";

	/**
	 * Set in onCreate; it is null until the Application has been created.
	 */
	private static AppContext appContext;

	/**
	 * Opened on the first getSerialPort and reused until closeSerialPort.
	 */
	private SerialPort mSerialPort;

	/**
	 * Built when the Application is constructed on the main thread, so its messages are handled
	 * there. Only what 1 does anything.
	 */
	private Handler unLoginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				UIHelper.ToastMessage(AppContext.this, "登录已失效，请重新登录");
				// NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TASK
				// drops the old screens, so back does not return to them.
				startActivity(new Intent(AppContext.this, LoginActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this;
		// SpFile must be initialised before saveLoginInfo or cleanLoginInfo write to it.
		SpFile.initSpFile(this, "android_verify_app");
		// Threads without a handler of their own report uncaught exceptions through AppException's
		// handler.
		Thread.setDefaultUncaughtExceptionHandler(AppException.getAppExceptionHandler());
	}

	public static AppContext getAppContext() {
		return appContext;
	}

	private SharedPreferences config() {
		return getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
	}

	public String getProperty(String key) {
		return config().getString(key, null);
	}

	public void setProperty(String key, String value) {
		// commit writes synchronously, so the value is stored when the method returns; setPrintOn
		// does the same.
		config().edit().putString(key, value).commit();
	}

	public boolean containsProperty(String key) {
		return config().contains(key);
	}

	public PackageInfo getPackageInfo() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace(System.err);
			// Returns an empty PackageInfo rather than null, so callers always get an object back.
			return new PackageInfo();
		}
	}

	/** 客户端唯一标识,首次取时生成 */
	public String getAppId() {
		String uniqueID = getProperty(APP_UNIQUEID);
		// An empty stored value counts as missing. Once generated, the same ID comes back until
		// the app's data is cleared.
		if (uniqueID == null || uniqueID.length() == 0) {
			uniqueID = UUID.randomUUID().toString();
			setProperty(APP_UNIQUEID, uniqueID);
		}
		return uniqueID;
	}

	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// A network that is still connecting already counts as connected.
		return ni != null && ni.isConnectedOrConnecting();
	}

	public boolean isPrintOn() {
		// Printing stays on until setPrintOn(false) is stored.
		return config().getBoolean(PRINT_ON, true);
	}

	public void setPrintOn(boolean on) {
		config().edit().putBoolean(PRINT_ON, on).commit();
	}

	/** 登录用户(ShareCookie 保存的);未登录时各项为空 */
	public User getLoginInfo() {
		User user = ShareCookie.getUserInfo();
		// Never null: with nothing saved, a new User is returned.
		return user != null ? user : new User();
	}

	/** 保存登录信息:用户(ShareCookie)与其工号(SpFile "id") */
	public void saveLoginInfo(User user) {
		ShareCookie.saveUserInfo(user);
		// The uid goes to three places; cleanLoginInfo clears the app_config and SpFile entries
		// again.
		setProperty("user.uid", user.getUid());
		SpFile.putString("id", user.getUid());
	}

	/** 清除登录信息 */
	public void cleanLoginInfo() {
		// Does not call ShareCookie; it deletes the private file user_infos directly, and the
		// SpFile id becomes an empty string.
		deleteFile("user_infos");
		config().edit().remove("user.uid").commit();
		SpFile.putString("id", "");
	}

	/** 登录失效:清除 cookie 与登录信息 */
	public void Logout() {
		// Clears ApiClient's cookies, then the stored login. It does not open the login screen;
		// unLoginHandler does that.
		ApiClient.cleanCookie();
		cleanLoginInfo();
	}

	public Handler getUnLoginHandler() {
		return unLoginHandler;
	}

	/** 打印机串口:设置 android_serialport_api.sample_preferences 中的 DEVICE/BAUDRATE,默认 /dev/ttyS2 115200 */
	public SerialPort getSerialPort() throws SecurityException, IOException, InvalidParameterException {
		if (mSerialPort == null) {
			SharedPreferences sp = getSharedPreferences("android_serialport_api.sample_preferences", MODE_PRIVATE);
			String path = sp.getString("DEVICE", "");
			// Integer.decode also accepts hex such as 0x1C200 (115200) and throws
			// NumberFormatException for text that is not a number. The default -1 marks an unset
			// rate.
			int baudrate = Integer.decode(sp.getString("BAUDRATE", "-1"));
			// If either setting is missing, both fall back, so a DEVICE with no BAUDRATE still
			// opens /dev/ttyS2 at 115200.
			if (path.length() == 0 || baudrate == -1) {
				path = "/dev/ttyS2";
				baudrate = 115200;
			}
			// The port is cached, so later changes to these preferences take effect only after
			// closeSerialPort.
			mSerialPort = new SerialPort(new File(path), baudrate, 0);
		}
		return mSerialPort;
	}

	public void closeSerialPort() {
		if (mSerialPort != null) {
			mSerialPort.close();
			mSerialPort = null;
		}
	}

	public UserEntity login(String username, String password) throws AppException {
		return ApiClient.login(this, username, password, password);
	}

	public String getPayStatus() throws AppException {
		return ApiClient.getPayStatus(this);
	}

	public GdsConsumeResult getConsumes(String cardno) throws AppException {
		// Sends the account and password of the saved user. With none saved, the fields of a fresh
		// User are sent.
		User user = getLoginInfo();
		return ApiClient.getConsumes(this, user.getAccount(), user.getPwd(), cardno);
	}

	public Result checkConsume(GdsConsume consume) throws AppException {
		User user = getLoginInfo();
		return ApiClient.checkConsume(this, user.getAccount(), user.getPwd(), consume);
	}

	/**
	 * This method and each one below up to upjiezhangData pass their arguments unchanged to an
	 * ApiClient method, with this as context, and let its AppException propagate.
	 */
	public SpendRecordEntity searchSpendRecord(String userId, String date) throws AppException {
		return ApiClient.spendRecord(this, userId, date);
	}

	public String getOrderRecord2(String id) throws AppException {
		return ApiClient.getOrderRecord2(this, id);
	}

	public String saomaPay(ArrayList<GoodesBean> goods, String code, String payType, String isRent) throws AppException {
		return ApiClient.saomaPay(this, goods, code, payType, isRent);
	}

	public String getGoodsFromQRcode(String code, int isRent) throws AppException {
		return ApiClient.getGoodsFromQRcode(this, code, isRent);
	}

	public String inventoryCheck(JSONArray data) throws AppException {
		return ApiClient.inventoryCheck(this, data);
	}

	public String getPayOrderHostory(String type) throws AppException {
		return ApiClient.getPayOrderHostory(this, type);
	}

	public String getMemberInfo(String type, String keyword) throws AppException {
		return ApiClient.getMemberInfo(this, type, keyword);
	}

	public String JugeID(String idNo, String productId) throws AppException {
		return ApiClient.JugeID(this, idNo, productId);
	}

	public String updateVesion(String versionName) throws AppException {
		return ApiClient.updateVesion(this, versionName);
	}

	public String getGoods(int isRent) throws AppException {
		return ApiClient.getGoods(this, isRent);
	}

	public String creatOrder(ArrayList<GoodesBean> goods, int type, String content) throws AppException {
		return ApiClient.creatOrder(this, goods, type, content);
	}

	public String saomaPay2(ArrayList<GoodesBean> goods, ArrayList<TicketIDInfo> idInfo, String code, String payType,
			String isRent, String totle, ArrayList<OrderBean> needData) throws AppException {
		return ApiClient.saomaPay2(this, goods, idInfo, code, payType, isRent, totle, needData);
	}

	public CardEntity searchIC(String userId, String cardId) throws AppException {
		return ApiClient.searchIC(this, userId, cardId);
	}

	public String getDJinfo(int type, String content) throws AppException {
		return ApiClient.getDJinfo(this, type, content);
	}

	public String getRentNobuyGoods() throws AppException {
		return ApiClient.getRentNobuyGoods(this);
	}

	public String startRent(String cardId, String ids) throws AppException {
		return ApiClient.startRent(this, cardId, ids);
	}

	public String getRentGoods(String cardId) throws AppException {
		return ApiClient.getRentGoods(this, cardId);
	}

	public String sureBack(String cardId, String ids, String yj, String zj, String csj) throws AppException {
		return ApiClient.sureBack(this, cardId, ids, yj, zj, csj);
	}

	public String getOrderNumnerGoods(String orderNumber) throws AppException {
		return ApiClient.getOrderNumnerGoods(this, orderNumber);
	}

	public String sureBackMoney(String transaction, String amount, String data) throws AppException {
		return ApiClient.sureBackMoney(this, transaction, amount, data);
	}

	public String getTicketInfo() throws AppException {
		return ApiClient.getTicketInfo(this);
	}

	public String getSaleFaceInfo(String transaction) throws AppException {
		return ApiClient.getSaleFaceInfo(this, transaction);
	}

	public String upBitmap(String base64) throws AppException {
		return ApiClient.upBitmap(this, base64);
	}

	public String upFaceData(ArrayList<FaceBean> faces, String faceType) throws AppException {
		return ApiClient.upFaceData(this, faces, faceType);
	}

	public String getTakeTicketData(String number) throws AppException {
		return ApiClient.getTakeTicketData(this, number);
	}

	public String useTicket(String ticket) throws AppException {
		return ApiClient.useTicket(this, ticket);
	}

	public String getjiezhangData() throws AppException {
		return ApiClient.getjiezhangData(this);
	}

	public String upjiezhangData(String time, String remark) throws AppException {
		return ApiClient.upjiezhangData(this, time, remark);
	}

	/** Prints a text receipt on the terminal's USB thermal printer, off the UI thread. */
	public void printText(final String content) {
		// Each call starts its own thread, so the caller is not blocked while printing, and gets
		// no result or error back.
		new Thread() {
			@Override
			public void run() {
				UsbThermalPrinter printer = new UsbThermalPrinter(AppContext.this);
				try {
					printer.start(0);
					printer.reset();
					printer.setAlgin(0);
					printer.setLeftIndent(0);
					printer.setLineSpace(1);
					printer.setFontSize(2);
					printer.setGray(2);
					printer.addString(content);
					printer.printString();
					printer.walkPaper(20);
				} catch (Exception e) {
					// Failures are only logged; the finally block still stops the printer after
					// any error.
					e.printStackTrace();
				} finally {
					printer.stop();
				}
			}
		}.start();
	}
}
