/*
 * SettingBean made Serializable with a fixed UID and no added fields.
 */
package com.mivador.common.setting;

import java.io.Serializable;

public class SettingExtra extends SettingBean implements Serializable {

	/**
	 * UID
	 */
	private static final long serialVersionUID = 4608815242740722900L;
	
}
