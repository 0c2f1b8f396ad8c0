/*
 * Wraps the app's server calls in static methods that build a request, send it, and turn the reply
 * into a bean, a Result or the raw response string. Requests travel two ways. http_get, _post and
 * getNetBitmap drive a new commons-httpclient client on each attempt, with up to three attempts.
 * Most business calls instead build a JSON envelope holding a Method name, an AppId, an MD5
 * AppSecret and a Parameter, and pass it to HttpClientTool.doPost as the single form field "json".
 * The static appCookie and appUserAgent caches are filled lazily from AppContext and reused by the
 * commons-httpclient helpers, and _post replaces the cookie after a successful post. Most public
 * methods rethrow an AppException unchanged and wrap any other exception with
 * AppException.network.
 */
package com.pridavan.android_verify_app.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.pridavan.android_verify_app.AppContext;
import com.pridavan.android_verify_app.AppException;
import com.pridavan.android_verify_app.PhoneUtils;
import com.pridavan.android_verify_app.bean.CardEntity;
import com.pridavan.android_verify_app.bean.FaceBean;
import com.pridavan.android_verify_app.bean.GdsConsume;
import com.pridavan.android_verify_app.bean.GdsConsumeResult;
import com.pridavan.android_verify_app.bean.GoodesBean;
import com.pridavan.android_verify_app.bean.OrderBean;
import com.pridavan.android_verify_app.bean.Result;
import com.pridavan.android_verify_app.bean.SpendEntity;
import com.pridavan.android_verify_app.bean.SpendRecordEntity;
import com.pridavan.android_verify_app.bean.TicketIDInfo;
import com.pridavan.android_verify_app.bean.URLs;
import com.pridavan.android_verify_app.bean.Update;
import com.pridavan.android_verify_app.bean.UserEntity;
import com.pridavan.android_verify_app.bean.WellcomeImage;
import com.pridavan.android_verify_app.common.CommUtil;
import com.pridavan.android_verify_app.common.FileUtils;
import com.pridavan.android_verify_app.common.HttpClientTool;
import com.pridavan.android_verify_app.common.ImageUtils;
import com.pridavan.android_verify_app.common.JsonUtils;
import com.pridavan.android_verify_app.common.MD5Utils;
import com.pridavan.android_verify_app.common.ShareCookie;
import com.jx.util.SpFile;
import com.pridavan.android_verify_app.common.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用程序接口类,全局
 * 
 */
public class ApiClient {

	/**
	 * Cached Cookie header value used by every request that getHttpGet and getHttpPost build.
	 * getCookie loads it lazily from the "cookie" property, _post replaces it after a 200 reply
	 * that set cookies, and cleanCookie resets it.
	 */
	private static String appCookie;// 用户cookie
	/**
	 * Cached User-Agent text, built once by getUserAgent and reused for every later request in the
	 * process.
	 */
	private static String appUserAgent;// 用户浏览器userAgent
	/**
	 * Charset name used as the client content charset and for each multipart string part that
	 * _post builds.
	 */
	public static final String UTF_8 = "UTF-8";
	public final static String ASC = "ascend";// 升序
	public final static String DESC = "descend";// 降序
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";// 微信
	/** 连接超时时间 */
	private static final int TIMEOUT_CONNECTION = 20000;
	/** 请求超时时间 */
	private static final int TIMEOUT_SOCKET = 20000;
	/** 当服务器响应http错误的时候:尝试重试的最大次数 */
	private static final int RETRY_TIME = 3;

	/**
	 * 清除cookie
	 */
	public static void cleanCookie() {
		// Assigning the empty literal makes getCookie treat the cache as unset, so the next
		// request rebuilds it from the stored "cookie" property of AppContext.
		appCookie = "";
	}

	/**
	 * 获取cookie
	 * 
	 * @param appContext
	 * @return
	 */
	private static String getCookie(AppContext appContext) {
		// The "cookie" property is read only when the cache is null or empty. Once the cache is
		// set, the static value is returned without asking AppContext again, until cleanCookie or
		// _post changes it.
		if (appCookie == null || appCookie == "") {
			appCookie = appContext.getProperty("cookie");
		}
		return appCookie;
	}

	/**
	 * 获取userAgent
	 * 
	 * @param appContext
	 * @return
	 */
	public static String getUserAgent(AppContext appContext) {
		// Built on the first call and then cached. Take versionName N, versionCode C, Android
		// release R, model M and app id I: the text after the fixed prefix is
		// "/N_C/Android/R/M/I". A char '/' added to a String yields a String, so each append adds
		// one slash-prefixed segment.
		if (appUserAgent == null || appUserAgent == "") {
			StringBuilder ua = new StringBuilder("Lvxiaobao");
			ua.append('/' + appContext.getPackageInfo().versionName + '_'
					+ appContext.getPackageInfo().versionCode);// 版本名_版本号
			ua.append("/Android");// 手机系统
			ua.append('/' + Build.VERSION.RELEASE);// 手机系统版本
			ua.append('/' + Build.MODEL); // 手机型号
			ua.append('/' + appContext.getAppId());// 客户端唯一标识
			appUserAgent = ua.toString();
		}
		return appUserAgent;
	}

	/**
	 * 获取HttpClient对象
	 * 
	 * @return
	 */
	private static HttpClient getHttpClient() {
		// A new client is created for every request attempt, so cookies received by one client
		// stay in that client's own state. They reach later requests only through the Cookie
		// header that _post saves. BROWSER_COMPATIBILITY makes the client accept cookies as
		// browsers do, and both the connect and read timeouts are 20000 ms.
		HttpClient httpClient = new HttpClient();
		// 设置 HttpClient 接收 Cookie,用与浏览器一样的策略
		httpClient.getParams()
				.setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		// 设置 默认的超时重试处理策略
		httpClient.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
				new DefaultHttpMethodRetryHandler());
		// 设置 连接超时时间
		httpClient.getHttpConnectionManager().getParams()
				.setConnectionTimeout(TIMEOUT_CONNECTION);
		// 设置 读数据超时时间
		httpClient.getHttpConnectionManager().getParams()
				.setSoTimeout(TIMEOUT_SOCKET);
		// 设置 字符集
		httpClient.getParams().setContentCharset(UTF_8);
		return httpClient;
	}

	/**
	 * 获取HttpGet对象
	 * 
	 * @param url
	 * @param cookie
	 * @param userAgent
	 * @return
	 */
	private static GetMethod getHttpGet(String url, String cookie,
			String userAgent) {
		// The socket timeout is also set on the method itself. The Host header is taken from the
		// URL's authority (host plus any port), so a URL that URI.create cannot parse throws
		// IllegalArgumentException before anything is sent.
		GetMethod httpGet = new GetMethod(url);
		httpGet.getParams().setSoTimeout(TIMEOUT_SOCKET);
		httpGet.setRequestHeader("Host", URI.create(url).getAuthority());
		httpGet.setRequestHeader("Connection", "Keep-Alive");
		httpGet.setRequestHeader("Cookie", cookie);
		httpGet.setRequestHeader("User-Agent", userAgent);
		return httpGet;
	}

	/**
	 * 获取HttpPost对象
	 * 
	 * @param url
	 * @param cookie
	 * @param userAgent
	 * @return
	 */
	private static PostMethod getHttpPost(String url, String cookie,
			String userAgent) {
		// Sets the same headers and timeout as getHttpGet, but for a POST. The request body is
		// attached later by _post.
		PostMethod httpPost = new PostMethod(url);
		httpPost.getParams().setSoTimeout(TIMEOUT_SOCKET);
		httpPost.setRequestHeader("Host", URI.create(url).getAuthority());
		httpPost.setRequestHeader("Connection", "Keep-Alive");
		httpPost.setRequestHeader("Cookie", cookie);
		httpPost.setRequestHeader("User-Agent", userAgent);
		return httpPost;
	}

	/**
	 * Appends each map entry as "&name=value", converting the value with String.valueOf, so a null
	 * value becomes the text "null". Names and values are not percent-encoded. The final replace
	 * removes the ampersand that follows a newly added '?'. Example: "base" with {a=1} becomes
	 * "base?&a=1" and then "base?a=1", while "base?k=v" with {a=1} becomes "base?k=v&a=1".
	 * Parameters appear in the map's iteration order.
	 */
	private static String _MakeURL(String p_url, Map<String, Object> params) {
		StringBuilder url = new StringBuilder(p_url);
		if (url.indexOf("?") < 0)
			url.append('?');

		for (String name : params.keySet()) {
			url.append('&');
			url.append(name);
			url.append('=');
			url.append(String.valueOf(params.get(name)));
		}

		return url.toString().replace("?&", "?");
	}

	/**
	 * get请求URL
	 * 
	 * @param url
	 * @throws AppException
	 */
	private static InputStream http_get(AppContext appContext, String url)
			throws AppException {
		// Cookie and User-Agent are read once, before the loop, so every attempt sends the same
		// headers.
		String cookie = getCookie(appContext);
		String userAgent = getUserAgent(appContext);

		HttpClient httpClient = null;
		GetMethod httpGet = null;

		String responseBody = "";
		// time counts failed attempts. Each HttpException or IOException increments it, sleeps
		// 1000 ms, and loops again while time is below RETRY_TIME. With RETRY_TIME 3 there are at
		// most three attempts: failures one and two are retried, and failure three is rethrown as
		// an AppException.
		int time = 0;
		do {
			try {
				httpClient = getHttpClient();
				httpGet = getHttpGet(url, cookie, userAgent);
				// A status other than 200 is turned into an AppException that carries the status
				// code.
				int statusCode = httpClient.executeMethod(httpGet);
				if (statusCode != HttpStatus.SC_OK) {
					throw AppException.http(statusCode);
				}
				responseBody = httpGet.getResponseBodyAsString();
				// The whole body is read into a string before the finally block releases the
				// connection. That is why the method returns an in-memory copy rather than the
				// live response stream.
				break;
			} catch (HttpException e) {
				time++;
				if (time < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}
					continue;
				}
				// 发生致命的异常，可能是协议不对或者返回的内容有问题
				e.printStackTrace();
				throw AppException.http(e);
			} catch (IOException e) {
				time++;
				if (time < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}
					continue;
				}
				// 发生网络异常
				e.printStackTrace();
				throw AppException.network(e);
			} finally {
				// 释放连接
				httpGet.releaseConnection();
			}
		} while (time < RETRY_TIME);

		// Session check: it runs when the body contains both "result" and "errorCode" and a user
		// is logged in (the "user.uid" property exists). The body is then parsed as a Result, and
		// errorCode 0 logs the user out and sends message 1 to the unlogin handler. Parse failures
		// are only printed, and the body is returned either way.
		if (responseBody.contains("result")
				&& responseBody.contains("errorCode")) {
			if (appContext.containsProperty("user.uid")) {
				try {
					// Result.parse reads from its own copy of the bytes, so responseBody stays
					// intact for the stream returned below.
					Result res = Result.parse(new ByteArrayInputStream(
							responseBody.getBytes()));
					// 判断当前登录是否失效
					if (res.getErrorCode() == 0) {
						appContext.Logout();
						appContext.getUnLoginHandler().sendEmptyMessage(1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// The body is re-encoded with the platform default charset into an in-memory stream, so
		// callers can parse it after the connection has been released.
		return new ByteArrayInputStream(responseBody.getBytes());
	}

	/**
	 * post请求URL
	 * 
	 * @param url
	 * @param params
	 * @param files
	 * @throws AppException
	 */
	private static InputStream _post(AppContext appContext, String url,
			Map<String, Object> params, Map<String, File> files)
			throws AppException {
		// Cookie and User-Agent are fixed before the retry loop. A successful post below may
		// replace the cached cookie for later calls.
		String cookie = getCookie(appContext);
		String userAgent = getUserAgent(appContext);
		HttpClient httpClient = null;
		PostMethod httpPost = null;

		// post表单参数处理
		int length = (params == null ? 0 : params.size())
				+ (files == null ? 0 : files.size());
		// The Part array is sized as the number of params plus the number of files. It is filled
		// in map order, string parts first, then file parts. Example: two params and one file give
		// three parts, indexes 0 and 1 for the strings and 2 for the file.
		Part[] parts = new Part[length];
		int i = 0;
		// 添加表单参数
		if (params != null)
			for (String name : params.keySet()) {
				// Each value goes through String.valueOf, so a null value is sent as the text
				// "null"; every string part is encoded as UTF-8.
				parts[i++] = new StringPart(name, String.valueOf(params
						.get(name)), UTF_8);
			}
		// 添加文件参数
		if (files != null)
			for (String file : files.keySet()) {
				try {
					// The file map key becomes the form field name, and the File's content is sent
					// as that field.
					parts[i++] = new FilePart(file, files.get(file));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

			}

		String responseBody = "";
		// Uses the same retry scheme as http_get: up to RETRY_TIME attempts, 1000 ms apart. The
		// same Part array is reused on every attempt.
		int time = 0;
		do {
			try {

				httpClient = getHttpClient();
				httpPost = getHttpPost(url, cookie, userAgent);
				// A new entity is built on each attempt because each attempt uses a new PostMethod
				// from getHttpPost.
				httpPost.setRequestEntity(new MultipartRequestEntity(parts,
						httpPost.getParams()));
				int statusCode = httpClient.executeMethod(httpPost);
				if (statusCode != HttpStatus.SC_OK) {
					throw AppException.http(statusCode);
				} else if (statusCode == HttpStatus.SC_OK) {
					// Cookies are read from this attempt's own client, so only cookies received
					// during this attempt are present. Each cookie's toString is followed by ';',
					// so two cookies give "c1;c2;". The joined text is stored in the "cookie"
					// property and in appCookie, and later http_get and _post calls send it. A
					// reply without cookies leaves the cached cookie unchanged.
					Cookie[] cookies = httpClient.getState().getCookies();
					String tmpcookies = "";
					for (Cookie ck : cookies) {
						tmpcookies += ck.toString() + ";";
					}
					// 保存cookie
					if (appContext != null && tmpcookies != "") {
						appContext.setProperty("cookie", tmpcookies);
						appCookie = tmpcookies;
					}
				}
				responseBody = httpPost.getResponseBodyAsString();
				break;
			} catch (HttpException e) {
				time++;
				if (time < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}
					continue;
				}
				// 发生致命的异常，可能是协议不对或者返回的内容有问题
				e.printStackTrace();
				throw AppException.http(e);
			} catch (IOException e) {
				time++;
				if (time < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}
					continue;
				}
				// 发生网络异常
				e.printStackTrace();
				throw AppException.network(e);
			} finally {
				// 释放连接
				httpPost.releaseConnection();
			}
		} while (time < RETRY_TIME);
		// \p{Cntrl} matches ASCII control characters, including tab, CR and LF, so "a\r\nb"
		// becomes "ab". The stripping happens before the session check and before the body is
		// handed to any parser.
		responseBody = responseBody.replaceAll("\\p{Cntrl}", "");

		// Same session-expiry check as http_get: in a logged-in session, errorCode 0 triggers
		// Logout and sends message 1 to the unlogin handler.
		if (responseBody.contains("result")
				&& responseBody.contains("errorCode")) {
			if (appContext.containsProperty("user.uid")) {
				try {
					Result res = Result.parse(new ByteArrayInputStream(
							responseBody.getBytes()));
					// 判断当前登录是否失效
					if (res.getErrorCode() == 0) {
						appContext.Logout();
						appContext.getUnLoginHandler().sendEmptyMessage(1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return new ByteArrayInputStream(responseBody.getBytes());
	}

	/**
	 * post请求URL
	 * 
	 * @param url
	 * @param params
	 * @param files
	 * @throws AppException
	 * @throws IOException
	 */
	private static Result http_post(AppContext appContext, String url,
			Map<String, Object> params, Map<String, File> files)
			throws AppException, IOException {
		// Runs the multipart post and parses its body straight into a Result. The IOException in
		// the signature can come from Result.parse and is passed to the caller.
		return Result.parse(_post(appContext, url, params, files));
	}

	/**
	 * 获取网络图片
	 * 
	 * @param url
	 * @return
	 */
	public static Bitmap getNetBitmap(String url) throws AppException {
		// Fetches an image with no Cookie or User-Agent value, using the same three-attempt retry
		// as http_get. BitmapFactory.decodeStream returns null for data it cannot decode, so a 200
		// reply that is not an image yields null rather than an exception.
		HttpClient httpClient = null;
		GetMethod httpGet = null;
		Bitmap bitmap = null;
		int time = 0;
		do {
			try {
				httpClient = getHttpClient();
				httpGet = getHttpGet(url, null, null);
				int statusCode = httpClient.executeMethod(httpGet);
				if (statusCode != HttpStatus.SC_OK) {
					throw AppException.http(statusCode);
				}
				InputStream inStream = httpGet.getResponseBodyAsStream();
				bitmap = BitmapFactory.decodeStream(inStream);
				// The stream is closed before the break, and the finally block still releases the
				// connection.
				inStream.close();
				break;
			} catch (HttpException e) {
				time++;
				if (time < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}
					continue;
				}
				// 发生致命的异常，可能是协议不对或者返回的内容有问题
				e.printStackTrace();
				throw AppException.http(e);
			} catch (IOException e) {
				time++;
				if (time < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}
					continue;
				}
				// 发生网络异常
				e.printStackTrace();
				throw AppException.network(e);
			} finally {
				// 释放连接
				httpGet.releaseConnection();
			}
		} while (time < RETRY_TIME);
		return bitmap;
	}

	/**
	 * Downloads the update description through http_get, so the session check applies, and parses
	 * it with Update.parse. Any non-AppException, parse errors included, becomes a network
	 * AppException.
	 */
	public static Update checkVersion(AppContext appContext) throws AppException {
		try {
			return Update.parse(http_get(appContext , "http://app.vendor.example/downapp.aspx?apptype=1&AppCode=YOUR_APP_CODE"));
		} catch (Exception e) {
			if(e instanceof AppException)
				throw (AppException)e;
			throw AppException.network(e);
		}
	}
	
	/**
	 * 检测欢迎页背景图
	 * */
	public static void checkBackGround(AppContext appContext)
			throws AppException {
		// Keeps the welcome-screen image in the "welcomeback" app cache folder in step with the
		// server reply. Both the network fetch and the image download can throw, and they are
		// reported the same way as in checkVersion.
		try {
			WellcomeImage update = WellcomeImage.parse(http_get(appContext , URLs.UPDATE_VERSION));// 获取更新返回信息
			String filePath = FileUtils.getAppCache(appContext, "welcomeback");
			// An empty download URL means there is nothing to do, and the cached folder is left as
			// it is.
			if (StringUtils.isEmpty(update.getDownloadUrl())) {
				// 无任何操作
				return;
			} else {
				// 判断是否需要更新
				if (update.isUpdate()) {
					String url = update.getDownloadUrl();
					// The cache name is the start date and the end date with their dashes removed,
					// joined by a single dash. Example: start "x-y" and end "p-q" give "xy-pq",
					// and the image is then written as "xy-pq.png".
					String fileName = update.getStartDate().replace("-", "") + "-"
							+ update.getEndDate().replace("-", "");
					List<File> files = FileUtils.listPathFiles(filePath);
					// A download happens when the folder is empty or when the first file returned
					// by listPathFiles has a different name, compared without regard to case. Only
					// that first file is compared.
					if (files.isEmpty() || !files.get(0).getName().equalsIgnoreCase(fileName)) {
						Bitmap photo = getNetBitmap(url);
						// The bitmap is written at quality 100 to the cache folder path joined
						// with the computed name.
						ImageUtils.saveImageToSD(appContext, filePath + fileName + ".png", photo, 100);
					}
				} else {
					// When the server marks no update, the cached image folder is cleared.
					FileUtils.clearFileWithPath(filePath);
				}
			}
		} catch (Exception e) {
			if (e instanceof AppException)
				throw (AppException) e;
			throw AppException.network(e);
		}
	}
	
	/**
	 * 获取公钥
	 * */
	public static String getPublicKey(AppContext apContext, String username) throws Exception {
		// The username is percent-encoded with Uri.encode before it is appended as the only query
		// parameter.
		String publicKeyUrl = URLs.PUBLIC_KEY_URL + "?username=" + Uri.encode(username);
		String result=null ;
		try {
			// Called for its effect of building and caching the User-Agent; the return value is
			// not used here.
			getUserAgent(apContext);
			result = new HttpClientTool(apContext).doGet(publicKeyUrl);
			if (result != null) {
				JSONObject json = new JSONObject(result);
				// The reply is read as JSON with an int "code". Any code other than 200 throws a
				// RuntimeException holding the server's "msg", which the catch rethrows unchanged;
				// on 200 the "data" string is returned.
				int code = json.getInt("code");
				if (code != 200) {
					throw new RuntimeException(json.getString("msg"));
				}
				return json.getString("data");
			}
		} catch (Exception e) {
			// Checked failures such as JSONException, including a missing key, are wrapped as a
			// network AppException. A null reply skips the parsing and reaches the final return
			// null.
			if (e instanceof AppException || e instanceof RuntimeException) {
				throw e;
			}
			throw AppException.network(e);
		}
		return null;

	}
	
	/**
	 * 检测软件更新
	 * 
	 * @param username
	 * @param pwd
	 * @return
	 * @throws AppException
	 */
	public static InputStream checkUpdate(AppContext apContext, String username,
			String pwd) throws AppException {
		// Sends the username and password as percent-encoded query parameters to the update URL.
		String publicKeyUrl = URLs.UPDATE_VERSION + "?username=" + Uri.encode(username)
				+ "&password=" + Uri.encode(pwd);
		String result;
		try {
			result = new HttpClientTool(apContext).doGet(publicKeyUrl);
			Log.i("result", result);
			if (result != null) {
				JSONObject json = new JSONObject(result);
				int code = json.getInt("code");
				// On code 200 the embedded "xmlMsg" string becomes the returned stream. For any
				// other code the full JSON reply is returned, so the caller can inspect it.
				if (code == 200) {
					return new ByteArrayInputStream(json.getString("xmlMsg")
							.getBytes());
				}
				return new ByteArrayInputStream(result.getBytes());
			}
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return new ByteArrayInputStream(result.getBytes());

	}
	
	
	/**
	 * 用户登陆
	 * 
	 * @param username
	 * @param pwd
	 * @param password
	 * @return
	 * @throws AppException
	 */
	public static UserEntity login(AppContext apContext, String username,
			String pwd, String password) throws AppException {
		
		// Builds the signed envelope for OneCardLogin. The LoginUserPwd value comes from the
		// password argument, and the terminal name is the device id from PhoneUtils.
		UserEntity ue = new UserEntity() ;
		String result = null;
		Result res = new Result();
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject data=new JSONObject();
			data.put("LoginUserName", username);
			data.put("LoginUserPwd", password);
			data.put("LoginTerminalName", PhoneUtils.getPhoneDeviceId(apContext));
			
			JSONObject dataAll= new JSONObject();
			dataAll.put("Method", "OneCardLogin");
			dataAll.put("AppId", ShareCookie.getAPPIP());
			String date=CommUtil.getCurDate();
			// AppSecret is the MD5 of AppId, "@", the method name, "@" and CommUtil.getCurDate().
			// The name between the at signs must therefore match the "Method" value. Each signed
			// call below follows this pattern with its own method name, so renaming a method means
			// changing both places.
			dataAll.put("AppSecret", MD5Utils.MD5(ShareCookie.getAPPIP()+"@OneCardLogin@"+date));
			dataAll.put("Parameter", data);
			// The whole envelope is sent as one form field named "json". HttpClientTool.doPost
			// posts it to URLs.HOST with the cached User-Agent.
			params.add(new BasicNameValuePair("json", dataAll.toString()));
			result = new HttpClientTool(apContext).doPost(params,URLs.HOST, getUserAgent(apContext));
			// A null reply leaves the empty UserEntity created above, so callers get an object
			// with default fields rather than null.
			if(result!=null)
				ue = JsonUtils.jsonParse2Enity(result, UserEntity.class) ;
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return ue ;
	}
	
	/**
	 * 获取APPID
	 * 
	 * @return
	 * @throws AppException
	 */
	public static String getAPPID(AppContext apContext) throws AppException {
		// An unsigned request: the envelope carries only the Method, with no AppId, AppSecret or
		// Parameter. Whatever doPost returns is passed back unparsed.
		String result = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			JSONObject dataAll= new JSONObject();
			dataAll.put("Method", "ConfigAppId");
			params.add(new BasicNameValuePair("json", dataAll.toString()));
			result = new HttpClientTool(apContext).doPost(params,URLs.HOST, getUserAgent(apContext));
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return result ;
	}
	
	/**
	 * 消费
	 * @return
	 * @throws AppException
	 */
	public static SpendEntity spendIC(AppContext apContext , String userId , String OneCardId , String ConsumptionPrices) throws AppException{
		// Posts a OneCardConsumption request for card OneCardId from terminal userId. The amount
		// is passed through as the string the caller gives.
		SpendEntity se = new SpendEntity() ;
		String result = null;
		Result res = new Result();
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject data=new JSONObject();
			data.put("TerminalId", userId);
			data.put("OneCardId", OneCardId);
			
			data.put("TerminalName", PhoneUtils.getPhoneDeviceId(apContext));
			data.put("ConsumptionPrices", ConsumptionPrices);
			
			JSONObject dataAll= new JSONObject();
			dataAll.put("Method", "OneCardConsumption");
			dataAll.put("AppId", ShareCookie.getAPPIP());
			String date=CommUtil.getCurDate();
			dataAll.put("AppSecret", MD5Utils.MD5(ShareCookie.getAPPIP()+"@OneCardConsumption@"+date));
			dataAll.put("Parameter", data);
			params.add(new BasicNameValuePair("json", dataAll.toString()));
			result = new HttpClientTool(apContext).doPost(params,URLs.HOST, getUserAgent(apContext));
			JSONObject json = new JSONObject(result);
			// errcode "00000" marks success, and the full reply is then mapped onto SpendEntity.
			// Any other code keeps the empty entity and copies only errcode and errmsg, so callers
			// check errcode to tell the cases apart. A reply without errcode throws JSONException,
			// which becomes a network AppException.
			String code = json.getString("errcode");
			if (code.equals("00000")) {
				se = JsonUtils.jsonParse2Enity(result, SpendEntity.class) ;
			} else {
				se.setErrcode(json.getString("errcode"));
				se.setErrmsg(json.getString("errmsg"));
			}
			
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return se ;
	}
	
	/**
	 * 查询卡余额
	 * @throws AppException 
	 * */
	public static CardEntity searchIC(AppContext apContext , String userId , String OneCardId) throws AppException{
		// Balance lookup with the same envelope and errcode handling as spendIC. "00000" maps the
		// full reply onto CardEntity; anything else fills only errcode and errmsg.
		CardEntity ce = new CardEntity() ;
		String result = null;
		Result res = new Result();
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject data=new JSONObject();
			data.put("TerminalId", userId);
			data.put("OneCardId", OneCardId);
			data.put("TerminalName", PhoneUtils.getPhoneDeviceId(apContext));
			
			JSONObject dataAll= new JSONObject();
			dataAll.put("Method", "OneCardBalance");
			dataAll.put("AppId", ShareCookie.getAPPIP());
			String date=CommUtil.getCurDate();
			dataAll.put("AppSecret", MD5Utils.MD5(ShareCookie.getAPPIP()+"@OneCardBalance@"+date));
			dataAll.put("Parameter", data);
			params.add(new BasicNameValuePair("json", dataAll.toString()));
			result = new HttpClientTool(apContext).doPost(params,URLs.HOST, getUserAgent(apContext));
			JSONObject json = new JSONObject(result);
			String code = json.getString("errcode");
			if (code.equals("00000")) {
				ce = JsonUtils.jsonParse2Enity(result, CardEntity.class) ;
			} else {
				ce.setErrcode(json.getString("errcode"));
				ce.setErrmsg(json.getString("errmsg"));
			}
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return ce ;
	}
	
	/**
	 * 消费记录查询
	 * */
	public static SpendRecordEntity spendRecord(AppContext apContext , String userId , String curdate) throws AppException{
		// QueryDate is the caller's string, unchanged. The reply is mapped onto SpendRecordEntity
		// without an errcode check, and a null reply returns the empty entity.
		SpendRecordEntity se = new SpendRecordEntity() ;
		String result = null;
		Result res = new Result();
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject data=new JSONObject();
			data.put("TerminalId", userId);
			data.put("QueryDate", curdate);
			data.put("TerminalName", PhoneUtils.getPhoneDeviceId(apContext));
			
			JSONObject dataAll= new JSONObject();
			dataAll.put("Method", "OneCardConsumptionRecord");
			dataAll.put("AppId", ShareCookie.getAPPIP());
			String date=CommUtil.getCurDate();
			dataAll.put("AppSecret", MD5Utils.MD5(ShareCookie.getAPPIP()+"@OneCardConsumptionRecord@"+date));
			dataAll.put("Parameter", data);
			params.add(new BasicNameValuePair("json", dataAll.toString()));
			result = new HttpClientTool(apContext).doPost(params,URLs.HOST, getUserAgent(apContext));
			if(result!=null)
				se = JsonUtils.jsonParse2Enity(result, SpendRecordEntity.class) ;
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return se ;
	}

	/**
	 * 订单明细
	 * @return
	 * @throws AppException 
	 * */
	public static String getOrderRecord(AppContext apContext) throws AppException{
		// Requests order details for the logged-in terminal with OldClassId "0" and returns the
		// raw reply string for the caller to parse. A login is needed first, because the terminal
		// id is read from getLoginInfo.
		SpendRecordEntity se = new SpendRecordEntity() ;
		Result res = new Result();
		String result = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject data=new JSONObject();
			data.put("TerminalId", apContext.getLoginInfo().getLoginTerminalId());
			data.put("OldClassId", "0");
			
			JSONObject dataAll= new JSONObject();
			dataAll.put("Method", "OldOrderDesc");
			dataAll.put("AppId", ShareCookie.getAPPIP());
			String date=CommUtil.getCurDate();
			dataAll.put("AppSecret", MD5Utils.MD5(ShareCookie.getAPPIP()+"@OldOrderDesc@"+date));
			dataAll.put("Parameter", data);
			params.add(new BasicNameValuePair("json", dataAll.toString()));
			result = new HttpClientTool(apContext).doPost(params,URLs.HOST, getUserAgent(apContext));
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return result ;
		
	}
	
	/**
	 * 检票票号
	 * @return
	 * @throws AppException 
	 * */
	public static String getTicketInfo(AppContext apContext) throws AppException{
		// The Parameter key here is "Terminal_Id", with an underscore, unlike the "TerminalId" of
		// the order calls. Keys are sent verbatim, so keep each method's spelling.
		String result = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject data=new JSONObject();
			data.put("Terminal_Id", apContext.getLoginInfo().getLoginTerminalId());
			
			JSONObject dataAll= new JSONObject();
			dataAll.put("Method", "TicketList");
			dataAll.put("AppId", ShareCookie.getAPPIP());
			String date=CommUtil.getCurDate();
			dataAll.put("AppSecret", MD5Utils.MD5(ShareCookie.getAPPIP()+"@TicketList@"+date));
			dataAll.put("Parameter", data);
			params.add(new BasicNameValuePair("json", dataAll.toString()));
			result = new HttpClientTool(apContext).doPost(params,URLs.HOST, getUserAgent(apContext));
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return result ;
		
	}
	
	/**
	 * 获取结账数据
	 * @return
	 * @throws AppException 
	 * */
	public static String getjiezhangData(AppContext apContext) throws AppException{
		// Settlement query keyed by the logged-in terminal id and by the user id stored under "id"
		// in SpFile, so both need to be present.
		String result = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject data=new JSONObject();
			data.put("terminalId", apContext.getLoginInfo().getLoginTerminalId());
			data.put("userId", SpFile.getString("id"));
			
			JSONObject dataAll= new JSONObject();
			dataAll.put("Method", "SettleInfo");
			dataAll.put("AppId", ShareCookie.getAPPIP());
			String date=CommUtil.getCurDate();
			dataAll.put("AppSecret", MD5Utils.MD5(ShareCookie.getAPPIP()+"@SettleInfo@"+date));
			dataAll.put("Parameter", data);
			params.add(new BasicNameValuePair("json", dataAll.toString()));
			result = new HttpClientTool(apContext).doPost(params,URLs.HOST, getUserAgent(apContext));
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return result ;
		
	}
	
	/**
	 * 确认结账
	 * @return
	 * @throws AppException 
	 * */
	public static String upjiezhangData(AppContext apContext , String time , String remark) throws AppException{
		// Sends the same two identifiers as getjiezhangData plus the settlement time and remark,
		// both passed through unchanged. The raw reply is returned.
		String result = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject data=new JSONObject();
			data.put("terminalId", apContext.getLoginInfo().getLoginTerminalId());
			data.put("userId", SpFile.getString("id"));
			data.put("settleTime", time);
			data.put("settleRemark", remark);
			
			JSONObject dataAll= new JSONObject();
			dataAll.put("Method", "CashierSettle");
			dataAll.put("AppId", ShareCookie.getAPPIP());
			String date=CommUtil.getCurDate();
			dataAll.put("AppSecret", MD5Utils.MD5(ShareCookie.getAPPIP()+"@CashierSettle@"+date));
			dataAll.put("Parameter", data);
			params.add(new BasicNameValuePair("json", dataAll.toString()));
			result = new HttpClientTool(apContext).doPost(params,URLs.HOST, getUserAgent(apContext));
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return result ;
		
	}
	
	/**
	 * 自助取票
	 * @return
	 * @throws AppException 
	 * */
	public static String getTakeTicketData(AppContext apContext , String number) throws AppException{
		// Qtype 1 with the keyword is the lookup form, while useTicket sends Qtype 2. Both are
		// posted to URLs.HOST_TAKE_TICKET rather than URLs.HOST.
		String result = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject data=new JSONObject();
			data.put("Qtype", 1);
			data.put("Keywords", number);
			
			JSONObject dataAll= new JSONObject();
			dataAll.put("Method", "TvmOnLineTicket");
			dataAll.put("AppId", ShareCookie.getAPPIP());
			String date=CommUtil.getCurDate();
			dataAll.put("AppSecret", MD5Utils.MD5(ShareCookie.getAPPIP()+"@TvmOnLineTicket@"+date));
			dataAll.put("Parameter", data);
			params.add(new BasicNameValuePair("json", dataAll.toString()));
			result = new HttpClientTool(apContext).doPost(params,URLs.HOST_TAKE_TICKET, getUserAgent(apContext));
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return result ;
		
	}
	
	/**
	 * 检票
	 * @return
	 * @throws AppException 
	 * */
	public static String useTicket(AppContext apContext , String ticket) throws AppException{
		// Same shape as getTakeTicketData, but with Qtype 2 and Method TvmOnLineTicketUse, again
		// posted to URLs.HOST_TAKE_TICKET.
		String result = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject data=new JSONObject();
			data.put("Qtype", 2);
			data.put("Keywords", ticket);
			
			JSONObject dataAll= new JSONObject();
			dataAll.put("Method", "TvmOnLineTicketUse");
			dataAll.put("AppId", ShareCookie.getAPPIP());
			String date=CommUtil.getCurDate();
			dataAll.put("AppSecret", MD5Utils.MD5(ShareCookie.getAPPIP()+"@TvmOnLineTicketUse@"+date));
			dataAll.put("Parameter", data);
			params.add(new BasicNameValuePair("json", dataAll.toString()));
			result = new HttpClientTool(apContext).doPost(params,URLs.HOST_TAKE_TICKET, getUserAgent(apContext));
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return result ;
		
	}
	
	/**
	 * 获取订单人脸信息
	 * @return
	 * @throws AppException 
	 * */
	public static String getSaleFaceInfo(AppContext apContext , String jiaoyihao) throws AppException{
		// The Parameter here is the bare transaction string, not a JSON object.
		String result = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject dataAll= new JSONObject();
			dataAll.put("Method", "GetSaleFaceInfo");
			dataAll.put("AppId", ShareCookie.getAPPIP());
			String date=CommUtil.getCurDate();
			dataAll.put("AppSecret", MD5Utils.MD5(ShareCookie.getAPPIP()+"@GetSaleFaceInfo@"+date));
			dataAll.put("Parameter", jiaoyihao);
			params.add(new BasicNameValuePair("json", dataAll.toString()));
			result = new HttpClientTool(apContext).doPost(params,URLs.HOST, getUserAgent(apContext));
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return result ;
		
	}
	
	/**
	 * 上传图片
	 * @return
	 * @throws AppException 
	 * */
	public static String upBitmap(AppContext apContext , String base64) throws AppException{
		// Sends already base64-encoded image text with IsDetectFace 0. The whole image travels
		// inside the single "json" form field, so the image size sets the request size.
		String result = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject dataAll= new JSONObject();
			dataAll.put("Method", "CloudUploadFile");
			dataAll.put("AppId", ShareCookie.getAPPIP());
			String date=CommUtil.getCurDate();
			dataAll.put("AppSecret", MD5Utils.MD5(ShareCookie.getAPPIP()+"@CloudUploadFile@"+date));
			JSONObject json = new JSONObject();
			json.put("IsDetectFace", 0);
			json.put("base64", base64);
			dataAll.put("Parameter", json);
			params.add(new BasicNameValuePair("json", dataAll.toString()));
			result = new HttpClientTool(apContext).doPost(params,URLs.HOST, getUserAgent(apContext));
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return result ;
		
	}
	
	/**
	 * 绑定人脸
	 * @return
	 * @throws AppException 
	 * */
	public static String upFaceData(AppContext apContext , ArrayList<FaceBean> faceBeans , String face_type) throws AppException{
		// Builds one EditFace entry for each FaceBean that has a non-empty IDCardImageUrl. Beans
		// without one are skipped, and if none qualify the Parameter is an empty array.
		String result = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject dataAll= new JSONObject();
			dataAll.put("Method", "EditFace");
			dataAll.put("AppId", ShareCookie.getAPPIP());
			String date=CommUtil.getCurDate();
			dataAll.put("AppSecret", MD5Utils.MD5(ShareCookie.getAPPIP()+"@EditFace@"+date));
			
			JSONArray ja = new JSONArray();
			for (int i = 0;i < faceBeans.size() ; i++) {
				JSONObject json = new JSONObject();
				if(faceBeans.get(i).getIDCardImageUrl() != null && !faceBeans.get(i).getIDCardImageUrl().equals("")) {
					// A bean that already has an SST_FaceCode is sent with operateType 2 and that
					// code; otherwise it gets operateType 1 and an empty faceCode. Example: beans
					// with codes "" and "F" produce operateType 1 and 2.
					if(faceBeans.get(i).getSST_FaceCode()!=null && !faceBeans.get(i).getSST_FaceCode().equals("")) {
						json.put("operateType", 2);
						json.put("faceCode", faceBeans.get(i).getSST_FaceCode());
					} else {
						json.put("operateType", 1);
						json.put("faceCode", "");
					}
					json.put("faceType", face_type);
					// ticketBar and ticket both carry SST_TicketBar. faceType comes from the
					// caller, and the validity window comes from the bean's start and end dates.
					json.put("ticketBar", faceBeans.get(i).getSST_TicketBar());
					json.put("ticket", faceBeans.get(i).getSST_TicketBar());
					json.put("type", "TICKET");
					json.put("userName", "");
					json.put("faceUrl", faceBeans.get(i).getIDCardImageUrl());
					json.put("startTime", faceBeans.get(i).getSST_StartDate());
					json.put("endTime", faceBeans.get(i).getSST_EndDate());
					ja.put(json);
				}
			}
			dataAll.put("Parameter", ja);
			params.add(new BasicNameValuePair("json", dataAll.toString()));
			result = new HttpClientTool(apContext).doPost(params,URLs.HOST, getUserAgent(apContext));
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return result ;
		
	}
	
	/**
	 * 绑定人脸（交易号）
	 * @return
	 * @throws AppException 
	 * */
	public static String BangDingFace(AppContext apContext , ArrayList<FaceBean> faceBeans) throws AppException{
		// Builds a TicketFaceHander request that ties every bean's face code to a single
		// transaction.
		String result = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject dataAll= new JSONObject();
			dataAll.put("Method", "TicketFaceHander");
			dataAll.put("AppId", ShareCookie.getAPPIP());
			String date=CommUtil.getCurDate();
			dataAll.put("AppSecret", MD5Utils.MD5(ShareCookie.getAPPIP()+"@TicketFaceHander@"+date));
			
			JSONObject parajson = new JSONObject();
			// The transaction number is taken from the first bean only. On an empty list, get(0)
			// throws IndexOutOfBoundsException, which the catch turns into a network AppException.
			parajson.put("Transaction", faceBeans.get(0).getTransaction());
			
			JSONArray ja = new JSONArray();
			// Unlike upFaceData, every bean is included here, with no filtering on image URL or
			// face code.
			for (int i = 0;i < faceBeans.size() ; i++) {
				JSONObject json = new JSONObject();
				json.put("P_Type", faceBeans.get(i).getP_Type());
				json.put("TicketBar", faceBeans.get(i).getSST_TicketBar());
				json.put("FaceCode", faceBeans.get(i).getSST_FaceCode());
				ja.put(json);
			}
			parajson.put("faceModel", ja);
			dataAll.put("Parameter", parajson);
			params.add(new BasicNameValuePair("json", dataAll.toString()));
			result = new HttpClientTool(apContext).doPost(params,URLs.HOST, getUserAgent(apContext));
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return result ;
		
	}
	
	/**
	 * 订单取消
	 * @return
	 * @throws AppException 
	 * */
	public static String cancelOrder(AppContext apContext , String code) throws AppException{
		// Cancels by pay code; RefunCode is sent empty.
		String result = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject dataAll= new JSONObject();
			dataAll.put("Method", "PayLoadCancel");
			dataAll.put("AppId", ShareCookie.getAPPIP());
			String date=CommUtil.getCurDate();
			dataAll.put("AppSecret", MD5Utils.MD5(ShareCookie.getAPPIP()+"@PayLoadCancel@"+date));
			
			JSONObject parajson = new JSONObject();
			parajson.put("PayCode", code);
			parajson.put("RefunCode", "");
			dataAll.put("Parameter", parajson);
			
			params.add(new BasicNameValuePair("json", dataAll.toString()));
			result = new HttpClientTool(apContext).doPost(params,URLs.HOST, getUserAgent(apContext));
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return result ;
		
	}
	
	
	/**
	 * 绑定人脸（需验证身份证）
	 * @return
	 * @throws AppException 
	 * */
	public static String BangDingFace2(AppContext apContext , ArrayList<FaceBean> faceBeans) throws AppException{
		// Sends every bean as an Eticket and FaceCode pair, with no transaction number and no
		// filtering.
		String result = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject dataAll= new JSONObject();
			dataAll.put("Method", "JKBFaceHander");
			dataAll.put("AppId", ShareCookie.getAPPIP());
			String date=CommUtil.getCurDate();
			dataAll.put("AppSecret", MD5Utils.MD5(ShareCookie.getAPPIP()+"@JKBFaceHander@"+date));
			
			JSONArray ja = new JSONArray();
			for (int i = 0;i < faceBeans.size() ; i++) {
				JSONObject json = new JSONObject();
				json.put("Eticket", faceBeans.get(i).getSST_TicketBar());
				json.put("FaceCode", faceBeans.get(i).getSST_FaceCode());
				ja.put(json);
			}
			dataAll.put("Parameter", ja);
			params.add(new BasicNameValuePair("json", dataAll.toString()));
			result = new HttpClientTool(apContext).doPost(params,URLs.HOST, getUserAgent(apContext));
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return result ;
		
	}
	
	
	/**
	 * 根据产品码判断是否需要身份证
	 * @param id_number 身份证号
	 * @param p_id 产品码
	 * @return
	 * @throws AppException 
	 * */
	public static String JugeID(AppContext apContext , String id_number , String p_id ) throws AppException{
		// Asks with a fixed BuyCount of 1 and empty name and address fields, so only the product
		// id and the ID number vary between calls.
		String result = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject dataAll= new JSONObject();
			dataAll.put("Method", "GetIDCardInfo");
			dataAll.put("AppId", ShareCookie.getAPPIP());
			String date=CommUtil.getCurDate();
			dataAll.put("AppSecret", MD5Utils.MD5(ShareCookie.getAPPIP()+"@GetIDCardInfo@"+date));
			
			JSONObject parajson = new JSONObject();
			parajson.put("ProductId", p_id);
			parajson.put("BuyCount", 1);
			parajson.put("IDCard", id_number);
			parajson.put("IDCardUserName", "");
			parajson.put("IDCardUserAdress", "");
			
			dataAll.put("Parameter", parajson);
			
			
			params.add(new BasicNameValuePair("json", dataAll.toString()));
			result = new HttpClientTool(apContext).doPost(params,URLs.HOST, getUserAgent(apContext));
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return result ;
		
	}
	
	/**
	 * 
	 * @param type 查询类型
	 * @param keyword 输入内容
	 * @return
	 * @throws AppException 
	 **/
	public static String getMemberInfo(AppContext apContext , String type , String keyword) throws AppException{
		// Type and Keyword are sent exactly as the caller gives them, with no check on the type
		// value.
		String result = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject data= new JSONObject();
			data.put("Type", type);
			data.put("Keyword", keyword);
			JSONObject dataAll= new JSONObject();
			dataAll.put("Method", "CMSellInfo");
			dataAll.put("AppId", ShareCookie.getAPPIP());
			String date=CommUtil.getCurDate();
			dataAll.put("AppSecret", MD5Utils.MD5(ShareCookie.getAPPIP()+"@CMSellInfo@"+date));
			dataAll.put("Parameter", data);
			params.add(new BasicNameValuePair("json", dataAll.toString()));
			result = new HttpClientTool(apContext).doPost(params,URLs.HOST, getUserAgent(apContext));
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return result ;
	}
	

	/**
	 * 订单明细
	 * @return
	 * @throws AppException 
	 * */
	public static String getOrderRecord2(AppContext apContext , String id) throws AppException{
		// Same OldOrderDesc call as getOrderRecord, but with an empty TerminalId and an extra id
		// key, so it does not read login info.
		String result = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject data=new JSONObject();
			data.put("TerminalId", "");
			data.put("OldClassId", "0");
			data.put("id", id);
			JSONObject dataAll= new JSONObject();
			dataAll.put("Method", "OldOrderDesc");
			dataAll.put("AppId", ShareCookie.getAPPIP());
			String date=CommUtil.getCurDate();
			dataAll.put("AppSecret", MD5Utils.MD5(ShareCookie.getAPPIP()+"@OldOrderDesc@"+date));
			dataAll.put("Parameter", data);
			params.add(new BasicNameValuePair("json", dataAll.toString()));
			result = new HttpClientTool(apContext).doPost(params,URLs.HOST, getUserAgent(apContext));
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return result ;
		
	}
	
	
	/**
	 * 获取商品列表
	 * @return
	 * @throws AppException 
	 * */
	public static String getGoods(AppContext apContext , int isRent) throws AppException{
		// TopCount 999 is the fixed count requested. IsRent is the caller's int flag, and the
		// terminal is named by its device id.
		String result = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject data=new JSONObject();
			data.put("TopCount", 999);
			data.put("IsRent", isRent);
			data.put("TerminalName", PhoneUtils.getPhoneDeviceId(apContext));
			JSONObject dataAll= new JSONObject();
			dataAll.put("Method", "GoodsQuery");
			dataAll.put("AppId", ShareCookie.getAPPIP());
			String date=CommUtil.getCurDate();
			dataAll.put("AppSecret", MD5Utils.MD5(ShareCookie.getAPPIP()+"@GoodsQuery@"+date));
			dataAll.put("Parameter", data);
			params.add(new BasicNameValuePair("json", dataAll.toString()));
			result = new HttpClientTool(apContext).doPost(params,URLs.HOST, getUserAgent(apContext));
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return result ;
		
	}
	
	
	/**
	 * 获取可出租商品
	 * @return
	 * @throws AppException 
	 * */
	public static String getRentNobuyGoods(AppContext apContext) throws AppException{
		// The Parameter is the logged-in terminal id as a bare value, not an object.
		String result = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject dataAll= new JSONObject();
			dataAll.put("Method", "LeasingRules");
			dataAll.put("AppId", ShareCookie.getAPPIP());
			String date=CommUtil.getCurDate();
			dataAll.put("AppSecret", MD5Utils.MD5(ShareCookie.getAPPIP()+"@LeasingRules@"+date));
			dataAll.put("Parameter", apContext.getLoginInfo().getLoginTerminalId());
			params.add(new BasicNameValuePair("json", dataAll.toString()));
			result = new HttpClientTool(apContext).doPost(params,URLs.HOST, getUserAgent(apContext));
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return result ;
		
	}
	
	/**
	 * 获取未归还商品
	 * @return
	 * @throws AppException 
	 * */
	public static String getRentGoods(AppContext apContext , String cardId) throws AppException{
		// Lrid is sent empty, so the query carries only the card id and the terminal name.
		String result = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject data=new JSONObject();
			data.put("Cardid", cardId);
			data.put("Lrid", "");
			data.put("TerminalName", PhoneUtils.getPhoneDeviceId(apContext));
			JSONObject dataAll= new JSONObject();
			dataAll.put("Method", "RentProject");
			dataAll.put("AppId", ShareCookie.getAPPIP());
			String date=CommUtil.getCurDate();
			dataAll.put("AppSecret", MD5Utils.MD5(ShareCookie.getAPPIP()+"@RentProject@"+date));
			dataAll.put("Parameter", data);
			params.add(new BasicNameValuePair("json", dataAll.toString()));
			result = new HttpClientTool(apContext).doPost(params,URLs.HOST, getUserAgent(apContext));
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return result ;
		
	}
	
	/**
	 * 商品出租
	 * @return
	 * @throws AppException 
	 * */
	public static String startRent(AppContext apContext , String card_id , String product_ids) throws AppException{
		// product_ids is sent as a single Sslid string; any list format inside it is up to the
		// caller.
		String result = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject data=new JSONObject();
			data.put("Cardid", card_id);
			data.put("Sslid", product_ids);
			data.put("TerminalName", PhoneUtils.getPhoneDeviceId(apContext));
			JSONObject dataAll= new JSONObject();
			dataAll.put("Method", "LeaseRentofCard");
			dataAll.put("AppId", ShareCookie.getAPPIP());
			String date=CommUtil.getCurDate();
			dataAll.put("AppSecret", MD5Utils.MD5(ShareCookie.getAPPIP()+"@LeaseRentofCard@"+date));
			dataAll.put("Parameter", data);
			params.add(new BasicNameValuePair("json", dataAll.toString()));
			result = new HttpClientTool(apContext).doPost(params,URLs.HOST, getUserAgent(apContext));
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return result ;
		
	}
	
	/**
	 * 归还之前状态
	 * @return
	 * @throws AppException 
	 * */
	public static String sureBack(AppContext apContext , String card_id , String product_ids , String yj ,
			String zj , String csj) throws AppException{
		// yj, zj and csj are passed unchanged as Isbackdeposit, Isbackrent and Isbackoutrent. The
		// user and terminal ids come from the current login info.
		String result = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject data=new JSONObject();
			data.put("Cardid", card_id);
			data.put("Sslid", product_ids);
			data.put("User_id", apContext.getLoginInfo().getUid());
			data.put("Terminal_id", apContext.getLoginInfo().getLoginTerminalId());
			data.put("Isbackdeposit", yj);
			data.put("Isbackrent", zj);
			data.put("Isbackoutrent", csj);
			
			JSONObject dataAll= new JSONObject();
			dataAll.put("Method", "LeaseBacktofCard");
			dataAll.put("AppId", ShareCookie.getAPPIP());
			String date=CommUtil.getCurDate();
			dataAll.put("AppSecret", MD5Utils.MD5(ShareCookie.getAPPIP()+"@LeaseBacktofCard@"+date));
			dataAll.put("Parameter", data);
			params.add(new BasicNameValuePair("json", dataAll.toString()));
			result = new HttpClientTool(apContext).doPost(params,URLs.HOST, getUserAgent(apContext));
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return result ;
		
	}
	
	/**
	 * 终端绑定支付方式
	 * @return
	 * @throws AppException 
	 * */
	public static String getPayStatus(AppContext apContext) throws AppException{
		// The Parameter is the device id string itself, not an object.
		String result = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject data=new JSONObject();
			data.put("TerminalName", PhoneUtils.getPhoneDeviceId(apContext));
			JSONObject dataAll= new JSONObject();
			dataAll.put("Method", "TerminalPaymentMethod");
			dataAll.put("AppId", ShareCookie.getAPPIP());
			String date=CommUtil.getCurDate();
			dataAll.put("AppSecret", MD5Utils.MD5(ShareCookie.getAPPIP()+"@TerminalPaymentMethod@"+date));
			dataAll.put("Parameter", PhoneUtils.getPhoneDeviceId(apContext));
			params.add(new BasicNameValuePair("json", dataAll.toString()));
			result = new HttpClientTool(apContext).doPost(params,URLs.HOST, getUserAgent(apContext));
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return result ;
		
	}
	
	
	/**
	 * 订单历史
	 * @return
	 * @throws AppException 
	 * */
	public static String getPayOrderHostory(AppContext apContext , String type) throws AppException{
		// userId is read from the "id" value in SpFile, and type is passed through. The raw
		// SaleDetail reply is returned.
		String result = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject data=new JSONObject();
			data.put("userId", SpFile.getString("id"));
			data.put("type", type);
			JSONObject dataAll= new JSONObject();
			dataAll.put("Method", "SaleDetail");
			dataAll.put("AppId", ShareCookie.getAPPIP());
			String date=CommUtil.getCurDate();
			dataAll.put("AppSecret", MD5Utils.MD5(ShareCookie.getAPPIP()+"@SaleDetail@"+date));
			dataAll.put("Parameter", data);
			params.add(new BasicNameValuePair("json", dataAll.toString()));
			result = new HttpClientTool(apContext).doPost(params,URLs.HOST, getUserAgent(apContext));
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return result ;
		
	}
	
	
	/**
	 * 获取订单二维码
	 * @return
	 * @throws AppException 
	 * */
	public static String getOrderQrcode(AppContext apContext , String jiaoyihao) throws AppException{
		// TicketCode is fixed to "Android", so only the transaction number varies.
		String result = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject data=new JSONObject();
			data.put("Transaction", jiaoyihao);
			data.put("TicketCode", "Android");
			JSONObject dataAll= new JSONObject();
			dataAll.put("Method", "TicketPrint");
			dataAll.put("AppId", ShareCookie.getAPPIP());
			String date=CommUtil.getCurDate();
			dataAll.put("AppSecret", MD5Utils.MD5(ShareCookie.getAPPIP()+"@TicketPrint@"+date));
			dataAll.put("Parameter", data);
			params.add(new BasicNameValuePair("json", dataAll.toString()));
			result = new HttpClientTool(apContext).doPost(params,URLs.HOST, getUserAgent(apContext));
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return result ;
		
	}
	
	/**
	 * 扫码枪支付（无身份证，无卡号）
	 * @param type 支付方式
	 * @param code 支付码，"-1"表示不传
	 * @param data_pay 商品列表
	 * @return
	 * @throws AppException 
	 * */
	public static String saomaPay(AppContext apContext , List<GoodesBean> data_pay , String code
			, String type , String isRent) throws AppException{
		// Only goods with a quantity above zero become order lines, and the pay total is the sum
		// of price times quantity over those lines. Example: price "12.5" × 2 and price "3" × 0
		// give one line and paymoney 25.0. Each price string is parsed with Double.parseDouble, so
		// a non-numeric price throws NumberFormatException, which is reported as a network
		// AppException.
		String result = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject data=new JSONObject();
			JSONArray ja = new JSONArray();
			double price = 0;
			for (GoodesBean bean : data_pay) {
				if(bean.getNum() > 0) {
					JSONObject js = new JSONObject();
					js.put("P_Name", bean.getName());
					js.put("P_PRICE", bean.getPrice());
					js.put("P_PayNumber", bean.getNum());
					js.put("P_ID", bean.getId());
					js.put("DiscountPrice", bean.getPrice());
					js.put("DiscountRate", "100");
					price = price + Double.parseDouble(bean.getPrice()) * bean.getNum();
					ja.put(js);
				}
			}
			data.put("DataJson", ja);
			
			JSONObject configDesc = new JSONObject();
			configDesc.put("payModeSale", type);
			// maxticket is "999" here, while saomaPay2 sends "1". isstartrent is added only when
			// isRent equals "1".
			configDesc.put("maxticket", "999");
			configDesc.put("remark", "移动终端售卖");
			// The terminal and user ids come from getLoginInfo, so a sale needs a login first.
			configDesc.put("terminal_id", apContext.getLoginInfo().getLoginTerminalId());
			configDesc.put("user_id", apContext.getLoginInfo().getUid());
			if(isRent.equals("1")) //出租
				configDesc.put("isstartrent", "1");
			configDesc.put("customer_id", "1");
			configDesc.put("sellType", 0);
			
			data.put("ConfigDesc", configDesc);
			
			// A single payment entry pays the whole computed total with the chosen pay type.
			JSONArray jsonArray = new JSONArray();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("payid", type);
			jsonObject.put("paymoney", price);
			jsonArray.put(jsonObject);
			
			data.put("paylist", jsonArray);
			
			// The value "-1" leaves AuthCode out entirely; any other code, including an empty
			// string, is sent.
			if(!code.equals("-1"))
				data.put("AuthCode", code);
			
			JSONObject dataAll= new JSONObject();
			dataAll.put("Method", "SalePublicOrder");
			dataAll.put("AppId", ShareCookie.getAPPIP());
			String date=CommUtil.getCurDate();
			dataAll.put("AppSecret", MD5Utils.MD5(ShareCookie.getAPPIP()+"@SalePublicOrder@"+date));
			dataAll.put("Parameter", data);
			params.add(new BasicNameValuePair("json", dataAll.toString()));
			result = new HttpClientTool(apContext).doPost(params,URLs.HOST, getUserAgent(apContext));
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return result ;
		
	}
	
	/**
	 * 快速售卖
	 * @param type 支付方式
	 * @param code 支付码，"-1"表示不传
	 * @param data_pay 商品列表
	 * @param totle 购买商品总件数
	 * @return
	 * @throws AppException 
	 * */
	public static String saomaPay2(AppContext apContext , List<GoodesBean> data_pay , ArrayList<TicketIDInfo> idInfo , 
			String code , String type , String isRent , String totle , ArrayList<OrderBean> need_data) throws AppException{
		// Builds the same order lines, total and ConfigDesc as saomaPay, but with maxticket "1".
		// It adds list_IDCard, with one entry for each purchased item.
		String result = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject data=new JSONObject();
			JSONArray ja = new JSONArray();
			double price = 0;
			for (GoodesBean bean : data_pay) {
				if(bean.getNum() > 0) {
					JSONObject js = new JSONObject();
					js.put("P_Name", bean.getName());
					js.put("P_PRICE", bean.getPrice());
					js.put("P_PayNumber", bean.getNum());
					js.put("P_ID", bean.getId());
					js.put("DiscountPrice", bean.getPrice());
					js.put("DiscountRate", "100");
					price = price + Double.parseDouble(bean.getPrice()) * bean.getNum();
					ja.put(js);
				}
			}
			data.put("DataJson", ja);
			
			JSONObject configDesc = new JSONObject();
			configDesc.put("payModeSale", type);
			configDesc.put("maxticket", "1");
			configDesc.put("remark", "移动终端售卖");
			configDesc.put("terminal_id", apContext.getLoginInfo().getLoginTerminalId());
			configDesc.put("user_id", apContext.getLoginInfo().getUid());
			if(isRent.equals("1")) //出租
				configDesc.put("isstartrent", "1");
			configDesc.put("customer_id", "1");
			configDesc.put("sellType", 0);
			
			data.put("ConfigDesc", configDesc);
			
			JSONArray jsonArray = new JSONArray();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("payid", type);
			jsonObject.put("paymoney", price);
			jsonArray.put(jsonObject);
			
			data.put("paylist", jsonArray);
			
			if(!code.equals("-1"))
				data.put("AuthCode", code);
			JSONArray ja_id = new JSONArray();
			// totle is parsed as the number of list_IDCard entries. The first idInfo.size()
			// entries copy identity data from idInfo. Later entries take TicketID from need_data
			// at the same index and leave the other fields empty. Example: totle "3" with one
			// idInfo gives entry 0 from idInfo and entries 1 and 2 from need_data.get(1) and
			// need_data.get(2), so need_data needs at least totle items.
			for(int i = 0; i < Integer.valueOf(totle) ; i++) {
				JSONObject json_id = new JSONObject();
				
				if(i < idInfo.size()) {
					json_id.put("TicketID", idInfo.get(i).getTicketID());
					json_id.put("BrithDay", idInfo.get(i).getBrithDay());
					json_id.put("IDCard", idInfo.get(i).getIDCard());
					json_id.put("Province", idInfo.get(i).getProvince());
					json_id.put("IDCard", idInfo.get(i).getIDCard());
					json_id.put("Image", idInfo.get(i).getImage());
					json_id.put("Name", idInfo.get(i).getName());
				} else {
					json_id.put("TicketID", need_data.get(i).getId());
					json_id.put("BrithDay", "");
					json_id.put("IDCard", "");
					json_id.put("Province", "");
					json_id.put("IDCard", "");
					json_id.put("Name", "");
				}
				ja_id.put(json_id);
			}
			data.put("list_IDCard", ja_id);
			
			JSONObject dataAll= new JSONObject();
			dataAll.put("Method", "SalePublicOrder");
			dataAll.put("AppId", ShareCookie.getAPPIP());
			String date=CommUtil.getCurDate();
			dataAll.put("AppSecret", MD5Utils.MD5(ShareCookie.getAPPIP()+"@SalePublicOrder@"+date));
			dataAll.put("Parameter", data);
			params.add(new BasicNameValuePair("json", dataAll.toString()));
			result = new HttpClientTool(apContext).doPost(params,URLs.HOST, getUserAgent(apContext));
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return result ;
		
	}
	
	/**
	 * 创建订单
	 * @param type 1为卡号 2为交易号 3为身份证
	 * @param content 对应类型的数值
	 * @param data_pay 商品信息
	 * @return
	 * @throws AppException 
	 * */
	public static String creatOrder(AppContext apContext , List<GoodesBean> data_pay , int type , String content) throws AppException{
		// Builds OldOrder lines from goods with a quantity above zero. It uses the ProductsName,
		// SalePrice and SaleCount key set rather than the P_ keys of the sale calls.
		String result = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject data=new JSONObject();
			JSONArray ja = new JSONArray();
			double price = 0;
			for (GoodesBean bean : data_pay) {
				if(bean.getNum() > 0) {
					JSONObject js = new JSONObject();
					js.put("ProductsName", bean.getName());
					js.put("SalePrice", bean.getPrice());
					js.put("SaleCount", bean.getNum());
					js.put("ProductId", bean.getId());
					js.put("DiscountPrice", bean.getPrice());
					js.put("DiscountRate", "100");
					js.put("ProductTaste", "");
					price = price + Double.parseDouble(bean.getPrice()) * bean.getNum();
					ja.put(js);
				}
			}
			data.put("OrderDetailed", ja);
			
			data.put("Old_ClassId", "0");
			data.put("Old_CashierId", apContext.getLoginInfo().getLoginTerminalId());
			data.put("Old_UserId", apContext.getLoginInfo().getUid());
			data.put("Old_Remark", "0");
			
			// type picks the single identifying key: 1 SupervisionCard, 2 SS_Transaction, 3
			// IDCard. Any other value adds no identifier, and the order is sent with only the
			// cashier and user ids.
			if(type == 1){
				data.put("SupervisionCard", content);
			} else if(type == 2) {
				data.put("SS_Transaction", content);
			} else if(type == 3){
				data.put("IDCard", content);
			}
			
			JSONObject dataAll= new JSONObject();
			dataAll.put("Method", "OldOrder");
			dataAll.put("AppId", ShareCookie.getAPPIP());
			String date=CommUtil.getCurDate();
			dataAll.put("AppSecret", MD5Utils.MD5(ShareCookie.getAPPIP()+"@OldOrder@"+date));
			dataAll.put("Parameter", data);
			params.add(new BasicNameValuePair("json", dataAll.toString()));
			result = new HttpClientTool(apContext).doPost(params,URLs.HOST, getUserAgent(apContext));
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return result ;
		
	}
	
	/**
	 * 根据条形码获取商品信息
	 * @param QRcode 条形码
	 * @param isRent 是否查询出租商品
	 * @return
	 * @throws AppException 
	 * */
	public static String getGoodsFromQRcode(AppContext apContext , String QRcode , int isRent) throws AppException{
		// Same GoodsQuery method as getGoods, but keyed by Barcode instead of TopCount.
		String result = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject data=new JSONObject();
			data.put("Barcode", QRcode);
			data.put("IsRent", isRent);
			data.put("TerminalName", PhoneUtils.getPhoneDeviceId(apContext));
			JSONObject dataAll= new JSONObject();
			dataAll.put("Method", "GoodsQuery");
			dataAll.put("AppId", ShareCookie.getAPPIP());
			String date=CommUtil.getCurDate();
			dataAll.put("AppSecret", MD5Utils.MD5(ShareCookie.getAPPIP()+"@GoodsQuery@"+date));
			dataAll.put("Parameter", data);
			params.add(new BasicNameValuePair("json", dataAll.toString()));
			result = new HttpClientTool(apContext).doPost(params,URLs.HOST, getUserAgent(apContext));
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return result ;
		
	}
	
	/**
	 * 根据订单查找商品信息
	 * @param orderNumber 订单号
	 * @return
	 * @throws AppException 
	 * */
	public static String getOrderNumnerGoods(AppContext apContext , String orderNumber) throws AppException{
		// Uses Method "Refund" with the bare order number as Parameter. The separate RefundPost
		// request is built in sureBackMoney.
		String result = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			JSONObject dataAll= new JSONObject();
			dataAll.put("Method", "Refund");
			dataAll.put("AppId", ShareCookie.getAPPIP());
			String date=CommUtil.getCurDate();
			dataAll.put("AppSecret", MD5Utils.MD5(ShareCookie.getAPPIP()+"@Refund@"+date));
			dataAll.put("Parameter", orderNumber);
			params.add(new BasicNameValuePair("json", dataAll.toString()));
			result = new HttpClientTool(apContext).doPost(params,URLs.HOST, getUserAgent(apContext));
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return result ;
		
	}
	
	
	/**
	 * 盘点上传
	 * @param data 盘点数据
	 * @return
	 * @throws AppException 
	 * */
	public static String inventoryCheck(AppContext apContext , JSONArray data) throws AppException{
		// The caller's JSONArray is embedded unchanged as checkInfoList, next to the logged-in
		// terminal id.
		String result = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject dataAll= new JSONObject();
			dataAll.put("Method", "InvCheckAdd");
			dataAll.put("AppId", ShareCookie.getAPPIP());
			String date=CommUtil.getCurDate();
			dataAll.put("AppSecret", MD5Utils.MD5(ShareCookie.getAPPIP()+"@InvCheckAdd@"+date));
			JSONObject UserId = new JSONObject();
			UserId.put("checkInfoList", data);
			UserId.put("TerminalID", apContext.getLoginInfo().getLoginTerminalId());
			dataAll.put("Parameter", UserId);
			params.add(new BasicNameValuePair("json", dataAll.toString()));
			result = new HttpClientTool(apContext).doPost(params,URLs.HOST, getUserAgent(apContext));
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return result ;
		
	}
	
	/**
	 * 更新版本
	 * @return
	 * @throws AppException 
	 * */
	public static String updateVesion(AppContext apContext , String vesioncode) throws AppException {
		// Uses a different request form from the envelope calls. AppId, Method, token, AppType "1"
		// and VersionCode are separate form fields, sent with doPost2 to a fixed service address
		// rather than URLs.HOST, and no AppSecret is computed.
		String result = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("AppId", "YOUR_APP_ID"));
			params.add(new BasicNameValuePair("Method", "AppVersion"));
			params.add(new BasicNameValuePair("token", "YOUR_TOKEN"));
			params.add(new BasicNameValuePair("AppType", "1"));
			params.add(new BasicNameValuePair("VersionCode", vesioncode));
			result = new HttpClientTool(apContext).doPost2(params,"http://app.vendor.example/appserives/Services.aspx", getUserAgent(apContext));
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return result ;
		
	}
	
	/**
	 * 确定退款
	 * @param transaction 交易号
	 * @param amount 退款金额
	 * @param data 退款项目明细
	 * @return
	 * @throws AppException 
	 * */
	public static String sureBackMoney(AppContext apContext , String transaction , String amount , String data) throws AppException {
		// data must be the text of a JSON object. It is parsed, and then Transaction, Amount,
		// UserId and TerminalID are put on top, replacing any keys of the same name. Text that is
		// not a JSON object throws JSONException, which is reported as a network AppException.
		String result = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject dataAll= new JSONObject();
			dataAll.put("Method", "RefundPost");
			dataAll.put("AppId", ShareCookie.getAPPIP());
			String date=CommUtil.getCurDate();
			dataAll.put("AppSecret", MD5Utils.MD5(ShareCookie.getAPPIP()+"@RefundPost@"+date));
			
			JSONObject info = new JSONObject(data);
			info.put("Transaction", transaction);
			info.put("Amount", amount);
			info.put("UserId", apContext.getLoginInfo().getUid());
			info.put("TerminalID", apContext.getLoginInfo().getLoginTerminalId());
			
			dataAll.put("Parameter", info);
			
			params.add(new BasicNameValuePair("json", dataAll.toString()));
			result = new HttpClientTool(apContext).doPost(params,URLs.HOST, getUserAgent(apContext));
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return result ;
	}
	
	
	/**
	 * 获取导游签到信息
	 * @param type 1为监管码 2为交易号 3为身份证号 4为客户编号
	 * @param content 对应类型的数值
	 * @return
	 * @throws AppException 
	 * */
	public static String getDJinfo(AppContext apContext , int type , String content) throws AppException {
		// type chooses one identifier key: 1 SupervisionCard, 2 SS_Transaction, 3 IDCard, 4
		// SS_Customer. Any other value adds none.
		String result = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject dataAll= new JSONObject();
			dataAll.put("Method", "GuideSignInfo");
			dataAll.put("AppId", ShareCookie.getAPPIP());
			String date=CommUtil.getCurDate();
			dataAll.put("AppSecret", MD5Utils.MD5(ShareCookie.getAPPIP()+"@GuideSignInfo@"+date));
			JSONObject info = new JSONObject();
			if(type == 1){
				// 监管码
				info.put("SupervisionCard", content);
			} else if(type == 2) {
				// 交易号
				info.put("SS_Transaction", content);
			} else if(type == 3) {
				// 身份证号
				info.put("IDCard", content);
			} else if(type == 4) {
				// 客户编号
				info.put("SS_Customer", content);
			}
			// SupervisionCardOrName is sent empty, and SCS_Terminal carries the logged-in terminal
			// id whatever the type.
			info.put("SupervisionCardOrName", "");
			info.put("SCS_Terminal", apContext.getLoginInfo().getLoginTerminalId());
			
			dataAll.put("Parameter", info);
			
			params.add(new BasicNameValuePair("json", dataAll.toString()));
			
			result = new HttpClientTool(apContext).doPost(params,URLs.HOST, getUserAgent(apContext));
		} catch (Exception e) {
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
		return result ;
		
	}
	
	/**
	 * 查询消费信息
	 * @param username
	 * @param pwd
	 * @param cardno 卡号
	 * @return
	 * @throws AppException 
	 * */
	public static GdsConsumeResult getConsumes(AppContext apContext , String username , String pwd , String cardno) throws AppException {
		// Uses plain form fields rather than the JSON envelope; ts is the current time in
		// milliseconds, so each request differs. The reply is parsed with the card number as
		// context, and a null reply returns null.
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("username", username));
			params.add(new BasicNameValuePair("password", pwd));
			params.add(new BasicNameValuePair("cardno", cardno));
			params.add(new BasicNameValuePair("ts", ""+System.currentTimeMillis()));
			String result = new HttpClientTool(apContext).doPost(params,URLs.CONSUME_URL, getUserAgent(apContext));
			if (result != null)
				return GdsConsumeResult.parse(result, cardno);
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			throw AppException.network(e);
		}
	}

	/**
	 * 根据日期获取记录
	 * @param username
	 * @param pwd
	 * @param datetime 消费日期
	 * @return
	 * @throws AppException 
	 */
	public static GdsConsumeResult getConsumeRecord(AppContext apContext, String username, String pwd, String datetime) throws AppException {
		// Same form as getConsumes, with a date field in place of cardno. The reply is parsed with
		// an empty card number.
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("username", username));
			params.add(new BasicNameValuePair("password", pwd));
			params.add(new BasicNameValuePair("date", datetime));
			params.add(new BasicNameValuePair("ts", "" + System.currentTimeMillis()));
			String result = new HttpClientTool(apContext).doPost(params,URLs.CONSUME_HISTORY_URL, getUserAgent(apContext));
			if (result != null)
				return GdsConsumeResult.parse(result,"");
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof AppException)
				throw (AppException) e;
			throw AppException.network(e);
		}
	}
	
	/**
	 * 检票操作
	 * @param username
	 * @param pwd
	 * @param list 检票信息
	 * @return
	 * @throws AppException 
	 * */
	public static Result checkConsume(AppContext appContext,String username,String pwd,List<GdsConsume> list) throws AppException{
		// ids joins every consume id with a trailing comma: ids 5 and 7 give "5,7,", and an empty
		// list sends "". Code 200 maps to errorCode 1; any other code is copied along with its
		// msg. A null reply returns null instead of a Result.
		Result res = new Result();
		try {
			String ids = "";
			for(int i=0;i<list.size();i++){
				ids=ids+list.get(i).getId()+",";
			}
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("username", username));
			params.add(new BasicNameValuePair("password", pwd));
			params.add(new BasicNameValuePair("ts", ""+System.currentTimeMillis()));
			params.add(new BasicNameValuePair("ids", ids));
			String result = new HttpClientTool(appContext).doPost(params,URLs.CHECK_CONSUME_URL, getUserAgent(appContext));
			if (result != null) {
				JSONObject json = new JSONObject(result);
				int code = json.getInt("code");
				if (code == 200) {
					res.setErrorCode(1);
				} else {
					res.setErrorCode(code);
					res.setErrorMessage(json.getString("msg"));
				}
			}else{
				res=null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(e instanceof AppException)
				throw (AppException)e;
			throw AppException.network(e);
		}
		return res;
	}
	
	/**
	 * 检票操作
	 * @param appContext
	 * @param username
	 * @param pwd
	 * @param consume
	 * @return
	 * @throws AppException
	 */
	public static Result checkConsume(AppContext appContext,String username,String pwd,GdsConsume consume) throws AppException{
		// Checks one consume with its valid quantity; a child size of -1 is sent as "0" for
		// childQuantitys. Reply handling matches the list overload: code 200 becomes errorCode 1,
		// and a null reply returns null.
		Result res = new Result();
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("username", username));
			params.add(new BasicNameValuePair("password", pwd));
			params.add(new BasicNameValuePair("ts", ""+System.currentTimeMillis()));
			params.add(new BasicNameValuePair("ids", ""+consume.getId()));
			params.add(new BasicNameValuePair("quantitys", ""+consume.getValidSize()));
			if(consume.getChildSize()!=-1)
				params.add(new BasicNameValuePair("childQuantitys", ""+consume.getChildSize()));
			else
				params.add(new BasicNameValuePair("childQuantitys", "0"));
			String result = new HttpClientTool(appContext).doPost(params,URLs.CHECK_CONSUME_URL, getUserAgent(appContext));
			if (result != null) {
				JSONObject json = new JSONObject(result);
				int code = json.getInt("code");
				if (code == 200) {
					res.setErrorCode(1);
				} else {
					res.setErrorCode(code);
					res.setErrorMessage(json.getString("msg"));
				}
			}else{
				res=null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(e instanceof AppException)
				throw (AppException)e;
			throw AppException.network(e);
		}
		return res;
	}
	
	/**
	 * Posts the log text as the "msg" form field. Returns true only when the reply parses as JSON
	 * with code 200; a null reply, any other code or unparsable JSON gives false. It declares no
	 * exceptions.
	 */
	public static boolean uploadLog(AppContext appContext, String data) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("msg", data));
		String result = new HttpClientTool(appContext).doPost(params,
				URLs.UPLOAD_LOGS_URL, getUserAgent(appContext));
		if (result != null) {
			JSONObject json;
			try {
				json = new JSONObject(result);
				int code = json.getInt("code");
				if (code == 200)
					return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
}
