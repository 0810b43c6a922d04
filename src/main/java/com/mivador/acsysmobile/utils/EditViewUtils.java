/*
 * Holds one static helper that switches an EditText's typeface to sans serif, keeping no state.
 */
package com.mivador.acsysmobile.utils;

import android.graphics.Typeface;
import android.widget.EditText;

public class EditViewUtils {
	
	/**
	 * 强制改变EditText的形式
	 * @param editView
	 * */
	public static void changePasswordHintStyle(EditText editView) {
		 // 设置Hint为备注字体提示
       editView.setTypeface(Typeface.SANS_SERIF);
	}

}
