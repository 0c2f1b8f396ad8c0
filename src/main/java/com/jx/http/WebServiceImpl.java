/*
 * Builds and posts an HTTP request for each call declared by WebServiceCommon, all through xUtils.
 * The update check sends plain form fields to a fixed address. Every other call reads the server
 * address, an optional site suffix and the app id from SpFile, then wraps a method name and a
 * parameter object in JSON. It passes that text through JingxinDesUtil.encode and posts the result
 * as form field "p". Replies and failures reach the caller only through the callback, and an
 * exception thrown while building a request is printed and that request is not posted.
 */
package com.jx.http;

import com.jx.util.JingxinDesUtil;
import com.jx.util.PeizhiFile;
import com.jx.util.SpFile;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class WebServiceImpl implements WebServiceCommon {

    /**
     * Reassigned at the start of every call, so it holds only the request built most recently.
     */
    private RequestParams params = null;

    @Override
    public void update(String vesioncode, Callback.CacheCallback<String> callBack) {
        // Uses a fixed address and reads nothing from SpFile, so it works before any server
        // address has been stored.
        params = new RequestParams("https://update.example/appserives/Services.aspx");
        try {
            params.addBodyParameter("AppId", PeizhiFile.update_code);
            params.addBodyParameter("Method", "AppVersion");
            params.addBodyParameter("token", "YOUR_TOKEN");
            params.addBodyParameter("AppType", "1");
            params.addBodyParameter("VersionCode", vesioncode);
            x.http().post(params, callBack);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void checkTicket(String type, String ticketCode, Callback.CacheCallback<String> callBack) {
        // An empty stored site gives the base path. Otherwise the site text is appended with no
        // separator, so url "U" and site "S" give "U/CServer/AppInterface" followed by "S". Before
        // SpFile is initialised both read as empty, which leaves only the relative path.
        if(!SpFile.getString("site").equals("")){
            params = new RequestParams(SpFile.getString("url") + "/CServer/AppInterface" + SpFile.getString("site"));
        }else{
            params = new RequestParams(SpFile.getString("url") + "/CServer/AppInterface");
        }
        try {
            JSONObject json = new JSONObject();
            json.put("AppID", SpFile.getString("appID"));
            json.put("AppSecret", "");
            json.put("Method", "CheckTicket");
            // When the parameter object is stored under the same key below, JSONObject.put
            // replaces this string, so the ticket code is sent only inside that object.
            json.put("Parameter", ticketCode);
            JSONObject parameter = new JSONObject();

            parameter.put("rct_id", SpFile.getString("id"));
            parameter.put("rct_type", type);
            parameter.put("rct_code", ticketCode);
            json.put("Parameter", parameter);
            // The whole JSON text becomes one encoded string, and the server receives no other
            // body field.
            String result = JingxinDesUtil.encode(json.toString());
            params.addBodyParameter("p", result);
            params.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            // post returns at once, and the callback gets the reply or the failure later.
            x.http().post(params, callBack);
        } catch (Exception e) {
            // Reached when building the JSON fails: the trace is printed and post is never called,
            // so this callback is not handed to any request.
            e.printStackTrace();
        }
    }

    @Override
    public void inPark(String type, String ticketCode, String num, String checkResult, Callback.CacheCallback<String> callBack) {
        if(!SpFile.getString("site").equals("")){
            params = new RequestParams(SpFile.getString("url") + "/CServer/AppInterface" + SpFile.getString("site"));
        }else{
            params = new RequestParams(SpFile.getString("url") + "/CServer/AppInterface");
        }
        try {
            // checkResult must be JSON text that holds every key read below. Unparsable text or a
            // missing key throws JSONException, which is caught at the end, and nothing is posted.
            JSONObject pushData = new JSONObject(checkResult);
            JSONObject json = new JSONObject();

            json.put("AppID", SpFile.getString("appID"));
            json.put("AppSecret", "");
            json.put("Method", "InRecord");

            JSONObject parameter = new JSONObject();
            parameter.put("barcode", pushData.getString("barcode"));
            parameter.put("identity", pushData.getString("identity"));
            parameter.put("medium", pushData.getString("medium"));
            // num comes from the argument, while the other values are copied from checkResult.
            parameter.put("num", num);
            parameter.put("productid", pushData.getString("productid"));
            parameter.put("projectid", pushData.getString("projectid"));
            parameter.put("terminalid", pushData.getString("terminalid"));
            parameter.put("terminalip", pushData.getString("terminalip"));
            parameter.put("ticketcode", pushData.getString("ticketcode"));
            parameter.put("transaction", pushData.getString("transaction"));
            parameter.put("splitType", pushData.getString("splitType"));
            parameter.put("splitcode", pushData.getString("splitcode"));
            // The key is renamed here: the value stored under "intwo" is sent as "two".
            parameter.put("two", pushData.getString("intwo"));
            json.put("Parameter", parameter);
            String result = JingxinDesUtil.encode(json.toString());

            params.addBodyParameter("p", result);
            params.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            x.http().post(params, callBack);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deviceRegist(String device, Callback.CacheCallback<String> callBack) {
        // Always posts to the base path and ignores any stored site suffix.
        params = new RequestParams(SpFile.getString("url") + "/CServer/AppInterface");
        try {
            JSONObject json=new JSONObject();
            json.put("AppID", SpFile.getString("appID"));
            json.put("AppSecret", "");
            json.put("Method", "CTerminal");
            JSONObject parameter=new JSONObject();
            // The device number is sent as rct_code, and no stored id is included.
            parameter.put("rct_code",device);
            json.put("Parameter",parameter);
            String result= JingxinDesUtil.encode(json.toString());
            params.addBodyParameter("p",result);
            params.setHeader("Content-Type","application/x-www-form-urlencoded; charset=utf-8");
            x.http().post(params,callBack);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void upTianbao(String number, Callback.CacheCallback<String> callBack) {
        if(!SpFile.getString("site").equals("")){
            params = new RequestParams(SpFile.getString("url") + "/CServer/AppInterface" + SpFile.getString("site"));
        }else{
            params = new RequestParams(SpFile.getString("url") + "/CServer/AppInterface");
        }
        try {
            JSONObject json=new JSONObject();
            json.put("AppID",SpFile.getString("appID"));
            json.put("AppSecret","");
            json.put("Method","DaqAccessResourceTotal");
            JSONObject parameter=new JSONObject();
            parameter.put("rct_id",SpFile.getString("id"));
            // The count is sent as the given string, with no range check here.
            parameter.put("push_number",number);

            json.put("Parameter",parameter);
            String result= JingxinDesUtil.encode(json.toString());
            params.addBodyParameter("p",result);
            params.setHeader("Content-Type","application/x-www-form-urlencoded; charset=utf-8");
            x.http().post(params,callBack);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void login(String username, String pwd, Callback.CacheCallback<String> callBack) {
        // Like deviceRegist, this call appends no site suffix.
        params = new RequestParams(SpFile.getString("url") + "/CServer/AppInterface");
        try {
            JSONObject json = new JSONObject();
            json.put("AppID", SpFile.getString("appID"));
            json.put("AppSecret", "");
            json.put("Method", "AppLogin");
            JSONObject parameter = new JSONObject();
            parameter.put("username", username);
            parameter.put("userpwd", pwd);
            json.put("Parameter", parameter);
            String result = JingxinDesUtil.encode(json.toString());
            params.addBodyParameter("p", result);
            params.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            x.http().post(params, callBack);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void CheckNumber(Callback.CacheCallback<String> callBack) {
        if(!SpFile.getString("site").equals("")){
            params = new RequestParams(SpFile.getString("url") + "/CServer/AppInterface" +  SpFile.getString("site"));
        }else{
            params = new RequestParams(SpFile.getString("url") + "/CServer/AppInterface");
        }
        try {
            JSONObject json=new JSONObject();
            json.put("AppID",SpFile.getString("appID"));
            json.put("AppSecret","");
            json.put("Method","CheckNumber");
            JSONObject parameter=new JSONObject();

            // Only the stored id is sent, because the method takes no other input.
            parameter.put("rct_id",SpFile.getString("id"));

            json.put("Parameter",parameter);
            String result= JingxinDesUtil.encode(json.toString());
            params.addBodyParameter("p",result);
            params.setHeader("Content-Type","application/x-www-form-urlencoded; charset=utf-8");
            x.http().post(params,callBack);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
