/*
 * Serializable name/value pair. Setting extends it so that an action's name and server path can be
 * stored and passed on.
 */
package com.mivador.common.setting;

import java.io.Serializable;

/**
 * A named value read from the settings file.
 */
public class SettingBean implements Serializable {

	private static final long serialVersionUID = -3126521585245412036L;

	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
