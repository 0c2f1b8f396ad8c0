/*
 * Builds server endpoint strings from the IP that ShareCookie returns, and carries an id, key and
 * type triple as a serializable object. The static URL fields are computed once, when the class is
 * first initialised. A later change to the IP in ShareCookie therefore does not reach the final
 * constants. Only the non-final HOST fields can be reassigned.
 */
package com.pridavan.android_verify_app.bean;

import com.pridavan.android_verify_app.common.ShareCookie;

import java.io.Serializable;
import java.net.URLEncoder;

/**
 * No serialVersionUID is declared, so the runtime derives one from the class shape; adding or
 * renaming fields breaks deserialisation of previously stored instances.
 */
public class URLs implements Serializable {

	public static final String HTTP = "http://";
	public static final String HTTPS = "https://";
	

	public static final String CONSUMEURL = "";

	private final static String URL_SPLITTER = "/";
	/**
	 * Not final, so other code can reassign it, unlike the endpoint constants below.
	 */
	public static String HOST= HTTP+ ShareCookie.getIP() + "/networkApi/appinterface.aspx";
	public static String HOST_TAKE_TICKET= HTTP+ ShareCookie.getIP() + "/openInterface/interface.aspx";
    private static final String URL_API_HOST = HTTP + ShareCookie.getIP() + URL_SPLITTER;


	//接口类型
	public final static int URL_OBJ_TYPE_OTHER = 0x000;
	/**
	 * The codes run from 0 to 7; in hex they have the same values as in decimal.
	 */
	public final static int URL_OBJ_TYPE_NEWS = 0x001;
	public final static int URL_OBJ_TYPE_SOFTWARE = 0x002;
	public final static int URL_OBJ_TYPE_QUESTION = 0x003;
	public final static int URL_OBJ_TYPE_ZONE = 0x004;
	public final static int URL_OBJ_TYPE_BLOG = 0x005;
	public final static int URL_OBJ_TYPE_TWEET = 0x006;
	public final static int URL_OBJ_TYPE_QUESTION_TAG = 0x007;

	public final static String PUBLIC_KEY_URL = URL_API_HOST+"open/appverify/publickey.do";
	public final static String LOGIN_URL = URL_API_HOST + "open/appverify/login.do";
	public final static String CONSUME_URL = URL_API_HOST + "open/appverify/queryEticket.do";
    public final static String CONSUME_HISTORY_URL = URL_API_HOST + "open/appverify/consumedEticket.do";
	public final static String CHECK_CONSUME_URL = URL_API_HOST + "open/appverify/consumeEticket.do";
	public final static String UPLOAD_LOGS_URL = URL_API_HOST + "open/appverify/report.do";
    public final static String UPDATE_VERSION=URL_API_HOST + "upload/app/update.json";

	/**
	 * objId and objType default to 0, which matches URL_OBJ_TYPE_OTHER; objKey starts as an empty
	 * string rather than null.
	 */
	private int objId;

	private String objKey = "";

	private int objType;


	public int getObjId() {
		return objId;
	}

	public void setObjId(int objId) {
		this.objId = objId;
	}

	public String getObjKey() {
		return objKey;
	}

	public void setObjKey(String objKey) {
		this.objKey = objKey;
	}


	public int getObjType() {
		return objType;
	}

	public void setObjType(int objType) {
		this.objType = objType;
	}

	/**
	 * 对url进行处理
	 */
	private final static String formatURL(String url) {
		if(!url.startsWith(HTTP) && !url.startsWith(HTTPS))
			url= HTTP + URLEncoder.encode(url);
		return url;
	}

}
