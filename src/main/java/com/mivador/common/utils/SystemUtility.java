package com.mivador.common.utils;

import android.os.Environment;

public class SystemUtility {

	/**
	 * The external storage folder, without a trailing separator.
	 */
	public static String getSdcardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
