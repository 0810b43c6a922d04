/*
 * Static shortcuts. The dialog calls forward to CommonUtils, and setTextViewValue sets the text of
 * the TextView with the given id under parent.
 */
package com.mivador.ui.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mivador.acsysmobile.utils.CommonUtils;

public class ViewUtils {

	public static ProgressDialog createProcessingDialog(Context context, String msg) {
		return CommonUtils.createProcessingDialog(context, msg);
	}

	public static void dismissDialog() {
		CommonUtils.dismissDialog();
	}

	public static void setTextViewValue(View parent, int id, String text) {
		((TextView) parent.findViewById(id)).setText(text);
	}
}
