/*
 * Turns a verification reply in JSON into a result object: parse reads the top-level code, and for
 * 200 marks the result ok and builds one GdsConsume per element of the data array; otherwise it
 * marks it failed and keeps the msg text. Each row also gets nested ChildTicket and AdultTicket
 * objects when the reply carries them. Any JSONException, including one from a missing required
 * key, is rethrown as AppException, so no half-built result is returned.
 */
package com.pridavan.android_verify_app.bean;

import com.pridavan.android_verify_app.AppException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 门票核销返回结果的实体类
 * 
 */
public class GdsConsumeResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private String successMsg;		// 成功的时候返回给用户相应的信息，提示给用户
	private String errorMsg;		// 错误的时候提示给用户的信息
	/**
	 * True only after a reply whose code is 200; false on a fresh object and on any other code.
	 */
	private boolean ok;
	/**
	 * Starts as an empty list so parse can add rows through getData(); on a failed reply it stays
	 * empty, and replacing it with null through setData would break that add.
	 */
	private List<GdsConsume> data = new ArrayList<GdsConsume>();
	/**
	 * Both are stored as the raw top-level strings, while parse also reads the same keys as ints
	 * for each row.
	 */
	private String childVerifyNum;//核销的儿童门票张数
	private String validSize;//可核销的门票个数 
	public String getSuccessMsg() {
		return successMsg;
	}

	public void setSuccessMsg(String successMsg) {
		this.successMsg = successMsg;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public boolean isOk() {
		return ok;
	}

	public void setOk(boolean ok) {
		this.ok = ok;
	}

	public List<GdsConsume> getData() {
		return data;
	}

	public void setData(List<GdsConsume> data) {
		this.data = data;
	}
	
	public String getChildVerifyNum() {
		return childVerifyNum;
	}

	public void setChildVerifyNum(String childVerifyNum) {
		this.childVerifyNum = childVerifyNum;
	}

	public void setValidSize(String validSize) {
		this.validSize = validSize;
	}

	public String getValidSize() {
		return validSize;
	}

	/**
	 * currNo is copied unchanged onto every row. Example: code 500 with a msg gives ok false,
	 * errorMsg set and no rows; code 200 with an empty data array gives ok true and zero rows but
	 * still requires validSize and childVerifyNum, while total is only read inside the loop.
	 */
	public static GdsConsumeResult parse(String infoStr,String currNo) throws AppException {
		GdsConsumeResult gdsConsumeResult = new GdsConsumeResult();
		
		try {
			// getInt on a missing or non-numeric "code" throws JSONException, which ends as
			// AppException.
			JSONObject jsonObject = new JSONObject(infoStr);
			//核销成功，返回的信息
			if(jsonObject.getInt("code") == 200){
				gdsConsumeResult.setOk(true);
				gdsConsumeResult.setValidSize(jsonObject.getString("validSize"));//设置可核销的门票个数
				gdsConsumeResult.setChildVerifyNum(jsonObject.getString("childVerifyNum"));//设置核销的儿童门票张数
				JSONArray jsonArray = jsonObject.getJSONArray("data");//获取下核销的信息
				// Rows keep the array's order, and each is added only once fully built, so a bad
				// element aborts the whole parse instead of leaving a partial row.
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject subJsonObject = jsonArray.getJSONObject(i);
					GdsConsume gdsConsume=new GdsConsume();
					gdsConsume.setId(subJsonObject.getInt("id"));
					gdsConsume.setPrice(subJsonObject.getString("price"));
					// num and eticket (set later) both receive the same eticket string.
					gdsConsume.setNum(subJsonObject.getString("eticket"));
					// companyName is optional: a missing key is only logged and the name is left
					// unset.
					try {
						gdsConsume.setName(subJsonObject.getString("companyName"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					// total, validSize and childVerifyNum come from the top-level object, so every
					// row of one reply carries the same three numbers.
					gdsConsume.setTotalSize(jsonObject.getInt("total"));
					gdsConsume.setContactName(subJsonObject.getString("customerName"));
					gdsConsume.setValidSize(jsonObject.getInt("validSize"));
					gdsConsume.setChildSize(jsonObject.getInt("childVerifyNum"));
					gdsConsume.setPhone(subJsonObject.getString("phone"));
					gdsConsume.setTotalAmount(subJsonObject.getString("totalAmount"));
					gdsConsume.setDate(subJsonObject.getString("date"));
					gdsConsume.setUseDate(subJsonObject.getString("useDate"));//设置下门票核销时间
					
					// Optional keys are checked with has() first because getString throws on a
					// missing key; absent ones leave the field unset.
					if(subJsonObject.has("useEDate")){
						//设置下过期时间
						gdsConsume.setUseEDate(subJsonObject.getString("useEDate"));
					}
					
					gdsConsume.setCurrNo(currNo);
					
					
					if(subJsonObject.has("inited")){
						//激活的数量
						gdsConsume.setInited(subJsonObject.getString("inited"));
					}
					
					if(subJsonObject.has("consumeQuantity")){
						//消费的数量
						gdsConsume.setConsumeQuantity(subJsonObject.getString("consumeQuantity"));
					}
					
					if(subJsonObject.has("returnQuantity")){
						//退票的数量
						gdsConsume.setReturnQuantity(subJsonObject.getString("returnQuantity"));
					}
					
					if(subJsonObject.has("category")){
						//设置票的种类，后面会被 categoryName 覆盖
						gdsConsume.setCategory(subJsonObject.getString("category"));
					}
					
					// setTime gets the same useDate value as setUseDate; any exception here is
					// ignored.
					try {
						gdsConsume.setTime(subJsonObject.getString("useDate"));
					} catch (Exception e) {
					}
					
					
					//客户名称(购票的人)
					gdsConsume.setCustomerName(subJsonObject.getString("customerName"));
					
					//购票的产品名称
					gdsConsume.setProductName(subJsonObject.getString("productName"));
					
					//门票的名称：成人票 一日票等等
					gdsConsume.setCategory(subJsonObject.getString("categoryName"));
					
					//购票时验票的相关信息 二维码和检票单号等等
					gdsConsume.setEticket(subJsonObject.getString("eticket"));
					
					//门票的类型代码
					gdsConsume.setCategoryCode(subJsonObject.getString("categoryCode"));
					
					//公司类型
					gdsConsume.setCompanyType(subJsonObject.getString("companyType"));
					
					//一日票或线路票且带有儿童门票信息时，处理儿童门票的核销情况
					if((subJsonObject.getString("categoryCode").equals("oneday") || subJsonObject.getString("categoryCode").equals("line")) && subJsonObject.has("childTicket")){
						//设置儿童门票的相关信息
						ChildTicket childTicket = new ChildTicket();
						
						// Reached only with a oneday or line code and the key present; all five
						// child keys must then exist or the parse fails.
						JSONObject subChildTicket = subJsonObject.getJSONObject("childTicket");//获取儿童门票的相关信息
						
						//儿童初始化门票的个数
						childTicket.setChildInited(subChildTicket.getString("childInited"));
						//儿童消费门票的张数
						childTicket.setChildConsumeQuantity(subChildTicket.getString("childConsumeQuantity"));
						//儿童门票的数量
						childTicket.setChildQuantity(subChildTicket.getString("childQuantity"));
						//儿童退票的张数
						childTicket.setChildReturnQuantity(subChildTicket.getString("childReturnQuantity"));
						
						childTicket.setCheckChildQuantity(subChildTicket.getString("checkChildQuantity"));
						//设置儿童门票的信息
						gdsConsume.setChildTicket(childTicket);
					}
					
					//如果存在成人门票信息，则设置成人门票
					if(subJsonObject.has("adultTicket")){
						// Unlike the child branch, this runs for any categoryCode as long as
						// adultTicket is present.
						AdultTicket adultTicket = new AdultTicket();
						
						JSONObject subAdultTicket = subJsonObject.getJSONObject("adultTicket");//获取成人门票的相关信息
						
						//成人激活门票的张数
						adultTicket.setInited(subAdultTicket.getString("inited"));
						
						//成人消费门票的张数
						adultTicket.setConsumeQuantity(subAdultTicket.getString("consumeQuantity"));;
						
						//成人门票的数量
						adultTicket.setQuantity(subAdultTicket.getString("quantity"));//设置门票的数量
						
						//退票的张数
						adultTicket.setReturnQuantity(subAdultTicket.getString("returnQuantity"));
						
						adultTicket.setCheckQuantity(subAdultTicket.getString("checkQuantity"));
						
						gdsConsume.setAdultTicket(adultTicket);
					}
					
					gdsConsumeResult.getData().add(gdsConsume);
				}
				
			}else {
				//服务器端返回的数据为错误提示
				gdsConsumeResult.setOk(false);
				// A failure reply still needs msg; without it the JSONException path throws
				// instead of returning ok false.
				gdsConsumeResult.setErrorMsg(jsonObject.getString("msg"));
			}
			return gdsConsumeResult;
		} catch (JSONException e) {
			throw AppException.json(e);
		}

	}
	
	/**
	 * Leaves out childVerifyNum and validSize; data prints through each GdsConsume's own toString.
	 */
	@Override
	public String toString() {
		return "GdsConsumeResult [successMsg=" + successMsg + ", errorMsg="
				+ errorMsg + ", ok=" + ok + ", data=" + data + "]";
	}

}
