/*
 * String keys for looking up the base URL and HTTP client settings.
 */
package com.mivador.common.setting;

public class SettingConsts {
	public static final String BASE_URL = "base_url";
	
	public static final String HTTPCLIENT = "http";
}
