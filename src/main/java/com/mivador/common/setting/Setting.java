package com.mivador.common.setting;

import java.io.Serializable;

/**
 * One server action: its name and its path, which is joined to the base URL.
 */
public class Setting extends SettingBean implements Serializable {

	private static final long serialVersionUID = 7285392036581874518L;

	public Setting() {
	}

	public Setting(String name, String value) {
		setName(name);
		setValue(value);
	}
}
