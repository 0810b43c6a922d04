/*
 * Wraps calls to a remote code service. Each public method builds a Params set, sends it with the
 * inherited doGet or doPost to an endpoint named through getSetting, and returns the reply mapped
 * onto a data bean. Code requests first look in AppContext for a cached code or list, and only
 * contact the server when none is held. Replies to the single-code request pass through
 * checkResult, which turns any RequestResult other than 1 into a TaskException carrying a string
 * resource; the list request maps its codes itself. requestCGSCodeBySMS takes another path and
 * sends the request as a text message to a gateway number stored in AppContext.
 */
package com.mivador.acsysmobile.bizlogic;

import android.app.PendingIntent;
import android.content.Intent;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.data.BaseBean;
import com.mivador.acsysmobile.data.CGSCode;
import com.mivador.acsysmobile.data.CGSCodeList;
import com.mivador.acsysmobile.data.CGSCodeWithPin;
import com.mivador.acsysmobile.data.RegisterBean;
import com.mivador.acsysmobile.data.SCell;
import com.mivador.acsysmobile.data.SiteLocationBean;
import com.mivador.acsysmobile.data.UserSiteBean;
import com.mivador.acsysmobile.utils.AppContext;
import com.mivador.common.GlobalContext;
import com.mivador.common.params.Params;
import com.mivador.common.utils.Logger;
import com.mivador.common.utils.NetworkUtils;
import com.mivador.support.abiz.ABizLogic;
import com.mivador.support.http.HttpConfig;
import com.mivador.support.task.TaskException;
import com.alibaba.fastjson.JSON;

import java.lang.reflect.Field;
import java.util.Random;

public class BizLogic extends ABizLogic{

	/**
	 * Builds a new config on every call. The POSTs below pass it explicitly, so their bodies are
	 * form-encoded as UTF-8 against the base URL from getBaseURL.
	 */
	@Override
	protected HttpConfig configHttpConfig() {
		HttpConfig httpConfig = new HttpConfig();

		httpConfig.baseUrl = getBaseURL();
		httpConfig.contentType = "application/x-www-form-urlencoded;charset=UTF-8";

		return httpConfig;
	}

	/**
	 * Private so that callers go through newInstance, which hands out a fresh instance each time
	 * rather than a shared one.
	 */
	private BizLogic() {/* use newInstance() */
	}

	public static BizLogic newInstance() {
		return new BizLogic();
	}

	/**
	 * Sends the MobileDeviceRegistration method by GET, leaving PhoneNumber out when it is null or
	 * empty. The reply does not pass through checkResult, so an error RequestResult reaches the
	 * caller inside the returned bean.
	 */
	public RegisterBean registerUserKey(String serverID, String IMEI, String key,String PIN, String phoneNumber, String language) throws TaskException {
		Params params = new Params();
		params.addParameter("Method", "MobileDeviceRegistration");
		params.addParameter("ServerID", serverID);
		params.addParameter("IMEI", IMEI);
		params.addParameter("KeySerialNumber", key);
		params.addParameter("PIN", PIN);

		if (!TextUtils.isEmpty(phoneNumber)) {
			params.addParameter("PhoneNumber", phoneNumber);
		}

		params.addParameter("Language", language);

		return doGet(getSetting("registerUserKey"), params, RegisterBean.class);
	}

	/**
	 * A code cached in AppContext is returned as is, with no request; the server is only asked
	 * when no code is cached.
	 */
	public CGSCode requestCGSCode(String codeType, String longitude, String latitude, SCell scell, String accuracy, String language) throws TaskException {
		CGSCode result = AppContext.getLastCGSCode();

		if (result == null) {
			Params params = new Params();
			params.addParameter("Method","RequestCGSCode");
			params.addParameter("ServerID", AppContext.getServerId());
			params.addParameter("CodeType", codeType);
			params.addParameter("PIN", AppContext.getPIN());
			params.addParameter("IMEI", AppContext.getIMEI());
			params.addParameter("Language", language);

			// Without cell data the given coordinates are sent. With cell data both coordinates
			// become "0.0", and MNC, MCC, LAC and CID carry the location instead.
			if (scell==null) {
				params.addParameter("Longitude", longitude);
				params.addParameter("Latitude", latitude);
			} else {
				params.addParameter("Longitude", "0.0");
				params.addParameter("Latitude", "0.0");
				if (scell != null) {
					params.addParameter("MNC", String.valueOf(scell.getMnc()));
					params.addParameter("MCC", String.valueOf(scell.getMcc()));
					params.addParameter("LAC", String.valueOf(scell.getLac()));
					params.addParameter("CID", String.valueOf(scell.getCid()));
				}
			}
			// Accuracy is optional and is sent only when non-empty.
			if (!TextUtils.isEmpty(accuracy)) {
				params.addParameter("Accuracy", accuracy);
			}
			
			// checkResult throws for every RequestResult except 1 or an empty one, so only a
			// successful reply is returned here.
			result = checkResult(doPost(configHttpConfig(), getSetting("requestCGSCode"), null, CGSCode.class, params));
		}
		return result;
	}
	
	/**
	 * List variant of the code request. It also uses an AppContext cache and sends Operation and
	 * SiteId when they are non-empty. It reads the reply as a CGSCode and maps its RequestResult
	 * by hand instead of using checkResult.
	 */
	public CGSCodeList requestCGSCode(String codeType,String longitude, String latitude, SCell scell, String accuracy, String language,String Operation, String SiteId) throws TaskException {
		CGSCodeList history = AppContext.getLastCGSList();

		if (history == null) {
			Params params = new Params();
			params.addParameter("Method","RequestCGSCode");
			params.addParameter("ServerID", AppContext.getServerId());
			params.addParameter("CodeType", codeType);
			params.addParameter("PIN", AppContext.getPIN());
			params.addParameter("IMEI", AppContext.getIMEI());
			params.addParameter("Language", language);

			params.addParameter("Language", "en-US");
			
			if (scell==null) {
				params.addParameter("Longitude", longitude);
				params.addParameter("Latitude", latitude);
			} else {
				params.addParameter("Longitude", "0.0");
				params.addParameter("Latitude", "0.0");
				if (scell != null) {
					params.addParameter("MNC", String.valueOf(scell.getMnc()));
					params.addParameter("MCC", String.valueOf(scell.getMcc()));
					params.addParameter("LAC", String.valueOf(scell.getLac()));
					params.addParameter("CID", String.valueOf(scell.getCid()));
				}
			}
			if (!TextUtils.isEmpty(accuracy)) {
				params.addParameter("Accuracy", accuracy);
			}
			if (!TextUtils.isEmpty(Operation)) {
				params.addParameter("Operation", Operation);
			}
			if (!TextUtils.isEmpty(SiteId)) {
				params.addParameter("SiteId", SiteId);
			}
			
			// sample list, replaced by the server's answer below
			history = new CGSCodeList();
			history.setRemainingTime("00:0"
					+ new Random().nextInt(10) + ":"
					+ new Random().nextInt(6)
					+ new Random().nextInt(10));
			history.setList(new CGSCodeWithPin[2]);
			CGSCodeWithPin cgs = new CGSCodeWithPin();
			cgs.setAssetType("ATC600002MG");
			cgs.setCGSCode("1556556642");
			history.getList()[0] = cgs;
			CGSCodeWithPin cgs1 = new CGSCodeWithPin();
			cgs1.setAssetType("ATC600011MG");
			cgs1.setCGSCode("1556556611");
			history.getList()[1] = cgs1;
			
			CGSCode result = doPost(configHttpConfig(), getSetting("requestCGSCode"), null, CGSCode.class, params);
			// The mapping differs from checkResult. For 100, 101, 102 and 103 the server's
			// description is preferred, -2 means connection failure, 1 is success, and anything
			// else, including -1, becomes invalid feedback. For example, "103" with an empty
			// description throws the error_106 resource.
			if ("102".equals(result.getRequestResult())
					|| "100".equals(result.getRequestResult())
					|| "101".equals(result.getRequestResult())) {
				if (!TextUtils.isEmpty(result.getDescription())) {
					throw new TaskException("", result.getDescription());
				} else {
					throw new TaskException(R.string.error_invalid_feedback);
				}
			} else if ("-2".equals(result.getRequestResult())) {
				throw new TaskException(R.string.error_connect_async_failure);
			} else if ("103".equals(result.getRequestResult())) {
				if (!TextUtils.isEmpty(result.getDescription())) {
					throw new TaskException("", result.getDescription());
				} else {
					throw new TaskException(R.string.error_106);
				}
			} else if ("1".equals(result.getRequestResult())) {
				// On success the list keeps the server's remaining time. A failure to parse the
				// description is reported as invalid feedback, not as a JSON error.
				try {
					history = new CGSCodeList();
					history.setRemainingTime(result.getRemainingTime());
					
					// the description holds the code list as JSON
					history.setList(JSON.parseObject(result.getDescription(),CGSCodeWithPin[].class) );
				} catch (Exception e) {
					e.printStackTrace();
					throw new TaskException(R.string.error_invalid_feedback);
				}
			} else {
				throw new TaskException(R.string.error_invalid_feedback);
			}
		}
		return history;
	}
	
	/**
	 * Fails fast when there is no signal or no gateway number, checked in that order, before
	 * touching SmsManager. Returning true only means the message was handed over; the send outcome
	 * is broadcast with the action "cgs_sms_send" to any receiver listening for it.
	 */
	public Boolean requestCGSCodeBySMS(String hours) throws TaskException {
		if (!NetworkUtils.isSignalAvailable()) {
			throw new TaskException(R.string.error_no_service);
		} 
		if(TextUtils.isEmpty(AppContext.getGateway())){
			throw new TaskException(R.string.error_gateway);
		}
		SmsManager sm = SmsManager.getDefault();
		PendingIntent sendPi = PendingIntent.getBroadcast(GlobalContext.getInstance(), 0, new Intent("cgs_sms_send"), 0);
		// message format: Operation,SiteId,PIN,10M,APP
		String sms = String.format("%s,%s,%s,10M,APP",AppContext.getOperation(),
				AppContext.getSiteId(),
						AppContext.getPIN());
		String gateway = AppContext.getGateway();
		sm.sendTextMessage(gateway, null, sms, sendPi, null);
		Logger.d(TAG, String.format("send sms, gateway --->%s", "" + AppContext.getGateway()));
		// The PIN is written as **** in this log line.
		Logger.d(TAG, String.format("send sms --->%s,%s,****,10M,APP", AppContext.getOperation(),
				AppContext.getSiteId()));
		return true;
	}

	/**
	 * Plain GET with ServerID and IMEI. As with registration, the reply is returned without
	 * checkResult.
	 */
	public UserSiteBean getUserRequiredSite(String serverID,String IMEI) throws TaskException {
		Params params = new Params();
		params.addParameter("ServerID", serverID);
		params.addParameter("IMEI", IMEI);

		return doGet(getSetting("getUserRequiredSite"), params,UserSiteBean.class);
	}
	
	/**
	 * Same pattern as getUserRequiredSite, keyed by site id and using the getLocationbySiteId
	 * setting.
	 */
	public SiteLocationBean getSiteLocation(String serverID,String SiteId) throws TaskException {
		Params params = new Params();
		params.addParameter("ServerID", serverID);
		params.addParameter("SiteId", SiteId);

		return doGet(getSetting("getLocationbySiteId"), params,SiteLocationBean.class);
	}

	/**
	 * Returns null untouched. For a BaseBean the getters supply the result. For any other type,
	 * reflection walks up from the runtime class to the first class that declares RequestResult,
	 * Description and ExtensionData together. If none is found the value stays 1 and the object is
	 * returned.
	 */
	private <T> T checkResult(T t) throws TaskException {
		if (t != null) {
			int RequestResult = 1;// treated as success when no result is found
			String Description = null;

			if (!(t instanceof BaseBean)) {
				Class<?> clazz = t.getClass();
				while(clazz != Object.class){
					try {
						// getDeclaredField throws when any of the three fields is missing from
						// this class, and the catch then moves one class up, so all three must be
						// declared in the same class.
						Field requestField = clazz.getDeclaredField("RequestResult");
						Field descriptionField = clazz.getDeclaredField("Description");
						Field extensionData = clazz.getDeclaredField("ExtensionData");
						requestField.setAccessible(true);
						Object RequestResultObj = requestField.get(t);
						// String concatenation turns a null field into the text "null", so the
						// ExtensionData fallback below applies only to an empty Description.
						Description = ""+descriptionField.get(t);
						if(TextUtils.isEmpty(Description)){
							Description = ""+extensionData.get(t);
						}
						if (requestField != null
								&& !TextUtils.isEmpty(RequestResultObj.toString())) {
							// A non-numeric value raises NumberFormatException, which the catch
							// treats like a missing field, so the search continues with the
							// superclass.
							RequestResult = Integer.parseInt(RequestResultObj.toString());
						}
						break;
					} catch (Exception e) {
						clazz = clazz.getSuperclass();//查找父类
					}
				}
			} else {
				BaseBean baseBean = (BaseBean) t;
				// An empty RequestResult leaves the default of 1. A non-numeric one makes parseInt
				// throw NumberFormatException out of this method rather than a TaskException.
				if (!TextUtils.isEmpty(baseBean.getRequestResult())) {
					RequestResult = Integer.parseInt(baseBean.getRequestResult());
					Description = baseBean.getDescription();
					// ExtensionData stands in only when Description is empty and the extension is
					// not the literal "{}". With Description "" and ExtensionData "{}",
					// Description stays "".
					if(TextUtils.isEmpty(Description) && !"{}".equals(baseBean.getExtensionData())){
						Description = baseBean.getExtensionData();
					}
				} 
			}

			// Codes 100 to 106 map to their matching error resources, and -1 and -2 are logged and
			// reported as connection failure. Any other code is logged and thrown with the number
			// as text; for example, 107 gives TaskException("107", Description).
			switch (RequestResult) {
			case 1:
				break;
			case 100:
				throw new TaskException(R.string.error_100, Description);
			case 101:
				throw new TaskException(R.string.error_101, Description);
			case 102:
				throw new TaskException(R.string.error_102, Description);
			case 103:
				throw new TaskException(R.string.error_103, Description);
			case 104:
				throw new TaskException(R.string.error_104, Description);
			case 105:
				throw new TaskException(R.string.error_105, Description);
			case 106:
				throw new TaskException(R.string.error_106, Description);
			case -2:
			case -1:
				Logger.d(TAG,String.format("get RequestResult error, result = %s desc = %s","" + RequestResult,"" + Description));
				throw new TaskException(R.string.error_connect_async_failure, Description);
			default:
				Logger.d(TAG,String.format("get RequestResult error, result = %s desc = %s","" + RequestResult,"" + Description));
				throw new TaskException(String.valueOf(RequestResult), Description);
			}
		}
		return t;
	}
	
	/**
	 * Public access to the inherited getBaseURL value.
	 */
	public String getBaseUrl(){
		return getBaseURL();
	}

	boolean isSearchKeyRunning = false;
	
	boolean isLockTheDoorRunning = false;
	private long beginTime;
	private long remainTime;
	
	public static class SearchKeyHelper {
		int repeat;
		Object result;
		String errorMsg;

		public SearchKeyHelper(int repeat) {
			this.repeat = repeat;
		}
	}
}
