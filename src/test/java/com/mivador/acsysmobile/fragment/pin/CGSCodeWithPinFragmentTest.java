/*
 * Drives the PIN screen through PinMainFragmentTest's helpers to the code screen, once with a PIN
 * the server accepts and once with one it refuses, and checks the listed codes, the countdown,
 * expiry once the clock moves on, and the retry that fetches the list again.
 */
package com.mivador.acsysmobile.fragment.pin;

import static com.mivador.acsysmobile.PinMainFragmentTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivador.acsysmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Codes over the network, listed with a countdown; expiry and retry; server refusals. */
@RunWith(RobolectricTestRunner.class)
public class CGSCodeWithPinFragmentTest {

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void listsCodesCountsDownThenExpiresAndRetries() throws Exception {
		Activity codes = done(openPinMain("990800000000081").get(), "S1001", "1234");
		ViewGroup list = codes.findViewById(R.id.layCgsContainer);
		assertEquals(2, list.getChildCount());
		String[] assets = { "ATC600002MG", "ATC600011MG" };
		for (int i = 0; i < 2; i++) {
			// Each ten-digit code from the server is shown as two groups of five digits with three
			// spaces between them.
			assertTrue(text(list.getChildAt(i), R.id.cgscode).matches("\\d{5}   \\d{5}"));
			assertEquals(assets[i], text(list.getChildAt(i), R.id.name));
		}
		assertEquals(codes.getString(R.string.str_btn_opened), status(codes));
		assertTrue(((TextView) codes.findViewById(R.id.txtTimer)).getText().toString().matches("\\d\\d:\\d\\d"));

		// Moving the main looper's clock 11 minutes ahead runs the countdown past the remaining
		// time, so the expiry view replaces the list.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
		View error = codes.findViewById(R.id.layError);
		assertEquals(codes.getString(R.string.str_cgscode_expired_hint), text(error, R.id.txtError));
		assertEquals(View.VISIBLE, error.findViewById(R.id.layStatus).getVisibility());
		error.findViewById(R.id.layStatus).performClick();
		// The retry goes back to the server, so the test waits until the content shows again.
		waitFor(() -> codes.findViewById(R.id.layContent).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, error.getVisibility());
		// Still two rows after the retry, so the list is rebuilt rather than appended to.
		assertEquals(2, list.getChildCount());
	}

	@Test
	public void refusedPinShowsServerDescription() throws Exception {
		Activity codes = done(openPinMain("990800000000082").get(), "S1001", "9999");
		View error = codes.findViewById(R.id.layError);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals("The PIN is wrong", text(error, R.id.txtError));
	}
}
