/*
 * Robolectric test of ChangePasswordActivity. It seeds a stored app password, then submits four
 * bad forms in turn: a wrong old password, a rejected new format, a new password equal to the old
 * one, and a mismatched repeat. For each it checks the toast and that the activity stays open. A
 * final valid form must store the new password and finish the activity.
 */
package com.mivador.acsysmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.EditText;

import com.mivador.acsysmobile.utils.CommonUtils;
import com.mivador.common.GlobalContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Change the app password. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {
	private ChangePasswordActivity a;

	/**
	 * A toast of 0 marks a valid submit; no check is made here and the caller checks the outcome.
	 */
	private void submit(String old, String pw, String again, int toast) {
		((EditText) a.findViewById(R.id.cp_et_oldpsd)).setText(old);
		((EditText) a.findViewById(R.id.cp_et_newpsd)).setText(pw);
		((EditText) a.findViewById(R.id.cp_et_newpsd_again)).setText(again);
		a.findViewById(R.id.cp_tv_ok).performClick();
		if (toast != 0) {
			assertEquals(a.getString(toast), ShadowToast.getTextOfLatestToast());
			assertFalse(a.isFinishing());
		}
	}

	@Test
	public void changePasswordChecksThenStores() {
		SharedPreferences prefs = CommonUtils.getSharedPreferences(GlobalContext.getInstance());
		prefs.edit().putString("app_password", "Abc12#x").commit();
		a = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		submit("Abc12#y", "Xyz34$q", "Xyz34$q", R.string.reset_oldpsd_wrong);
		// The old password is right and both new entries match, so this case tests only the format
		// rule.
		submit("Abc12#x", "abc123", "abc123", R.string.new_password_format_hint);
		submit("Abc12#x", "Abc12#x", "Abc12#x", R.string.old_samewith_new);
		submit("Abc12#x", "Xyz34$q", "Xyz34$r", R.string.reset_newpsd_not_match);
		// None of the four rejected submits may have changed the stored password.
		assertEquals("Abc12#x", prefs.getString("app_password", null));
		submit("Abc12#x", "Xyz34$q", "Xyz34$q", 0);
		assertEquals("Xyz34$q", prefs.getString("app_password", null));
		assertTrue(a.isFinishing());
	}
}
