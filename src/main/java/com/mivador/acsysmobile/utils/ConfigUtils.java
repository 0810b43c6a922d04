/*
 * Builds server endpoint URLs by joining the base URL read through CommonUtils.getDefaultCloudUrl
 * with fixed service paths, and names the query parameters sent to them. Each path ends in '?', so
 * callers append parameters directly. The base is read again on every call, so a newly saved base
 * URL applies to the next request.
 */
package com.mivador.acsysmobile.utils;

import android.content.Context;

public class ConfigUtils {

	/**
	 * Base URL used when none has been saved in preferences.
	 */
	public static final String DEFAULTBASEURL = "http://203.0.113.10:8731";
	public static final String REGISTERURL = "/MobileService/RegisterUserKey.aspx?";
	public static final String UPDATETICKETSSTATUSURL = "/MobileService/UpdateTicketStatus.aspx?";
	public static final String LOADSYSTEMINFOURL = "/MobileService/LoadSystemInfo.aspx?";
	public static final String GETUPDATEDACCESSRIGHTINFOURL = "/MobileService/GetUpdatedAccessRightInfo.aspx?";
	public static final String UPDATEKEYACCESSRIGHTSTATUSURL = "/MobileService/UpdateKeyAccessRightStatus.aspx?";
	public static final String UPLOADTICKETPHOTOSURL = "/MobileService/UploadTicketPhotoes.aspx?";
	public static final String UPLOADUSERKEYLOGURL = "/MobileService/UploadUserKeyLogs.aspx?";
	
	
	/**
	 * Query parameter names, which fit CommonUtils.appendStrings when it turns a name into an
	 * "&name=" fragment.
	 */
	public static final String IMEI = "_IMEI";
	public static final String SERVERID = "serverId"; 
	public static final String TICKETNO = "ticketNo";
	public static final String TICKETSTATUS = "ticketStatus";
	public static final String LANGUAGE = "language";
	public static final String OPERATIONTYPE = "operationType";
	public static final String KEYSYSNAME = "keySysName";
	public static final String RAND1 = "rand1";
	public static final String USERPASSWORD = "userPassword";
	public static final String KEYSERIALNUMBER =  "keySerialNumber";
	public static final String DESCRIPTION = "description";


	public static String getRegisterUrl(Context context) {
		return CommonUtils.getDefaultCloudUrl(context)
				+ ConfigUtils.REGISTERURL;
	}

	public static String getUpdateTicketsStatusUrl(Context context) {
		return CommonUtils.getDefaultCloudUrl(context)
				+ ConfigUtils.UPDATETICKETSSTATUSURL;
	}

	public static String getLoadSystemInfoUrl(Context context) {
		return CommonUtils.getDefaultCloudUrl(context)
				+ ConfigUtils.LOADSYSTEMINFOURL;
	}
	
	public static String getGetUpdatedAccessRightInfoUrl(Context context) {
		return CommonUtils.getDefaultCloudUrl(context)
				+ ConfigUtils.GETUPDATEDACCESSRIGHTINFOURL;
	}
	
	public static String getUpdateKeyAccessRightStatusUrl(Context context) {
		return CommonUtils.getDefaultCloudUrl(context)
				+ ConfigUtils.UPDATEKEYACCESSRIGHTSTATUSURL;
	}
	
	/**
	 * Used by CommonUtils.uploadDataToServer, which appends its param after the trailing '?'.
	 */
	public static String getUploadTicketPhotosUrl(Context context) {
		return CommonUtils.getDefaultCloudUrl(context)
				+ ConfigUtils.UPLOADTICKETPHOTOSURL;
	}
	public static String getUploadUserKeyLogUrl(Context context) {
		return CommonUtils.getDefaultCloudUrl(context)
				+ ConfigUtils.UPLOADUSERKEYLOGURL;
	}


}
