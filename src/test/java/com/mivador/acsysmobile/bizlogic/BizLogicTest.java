package com.mivador.acsysmobile.bizlogic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mivador.acsysmobile.R;
import com.mivador.acsysmobile.TestServer;
import com.mivador.acsysmobile.data.CGSCodeList;
import com.mivador.acsysmobile.data.UserSiteBean;
import com.mivador.acsysmobile.utils.AppContext;
import com.mivador.support.task.TaskException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

import server.AccessServer;

@RunWith(RobolectricTestRunner.class)
public class BizLogicTest {

	@Before
	public void setUp() throws Exception {
		TestServer.register();
	}

	/**
	 * Every argument is fixed except operation and site; the two coordinates come back from
	 * AccessServer.lastLocation in this same order.
	 */
	private CGSCodeList request(String operation, String siteId) throws TaskException {
		return BizLogic.newInstance().requestCGSCode("1", "103.8198", "1.3521", null, "1", "Chinese", operation, siteId);
	}

	@Test
	public void codesForEachAssetOfTheSite() throws Exception {
		CGSCodeList list = request("C", TestServer.SITE);
		assertEquals(2, list.getList().length);
		assertEquals("ATC600002MG", list.getList()[0].getAssetType());
		assertEquals("ATC600011MG", list.getList()[1].getAssetType());
		assertTrue(list.getList()[0].getCGSCode().matches("\\d{10}"));
		// Remaining time reads h:mm:ss with a zero hour, e.g. "0:09:58".
		assertTrue(list.getRemainingTime().matches("0:\\d\\d:\\d\\d"));
		assertArrayEquals(new String[] {"103.8198", "1.3521"}, AccessServer.lastLocation(TestServer.IMEI));

		UserSiteBean site = BizLogic.newInstance().getUserRequiredSite(TestServer.SERVER_ID, TestServer.IMEI);
		assertEquals(TestServer.SITE, site.getSiteId());
		// After a "C" request the site has status 3, the close side of UserSiteBean's scale.
		assertEquals(3, site.getStatus());
		assertEquals(103.8198, BizLogic.newInstance().getSiteLocation(TestServer.SERVER_ID, TestServer.SITE).getLongitude(), 1e-9);
	}

	@Test
	public void serverRefusalsCarryItsDescription() throws Exception {
		assertRefused("O", "S9999", "Site S9999 is unknown");
		AppContext.setPIN("0000");
		assertRefused("O", TestServer.SITE, "The PIN is wrong");
		// The PIN is still 0000 here, so this passes only if the unregistered-phone answer comes
		// before the PIN check.
		TestServer.setImei("000000000000099");
		assertRefused("O", TestServer.SITE, "This phone is not registered");
	}

	@Test
	public void nothingListeningIsNetworkDown() throws Exception {
		int port;
		// Port 0 picks a free port and closing the socket leaves nothing listening; the URL below
		// lacks a trailing '/', which getBaseURL adds.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		TestServer.useUrl("http://127.0.0.1:" + port);
		try {
			request("O", TestServer.SITE);
			fail();
		} catch (TaskException e) {
			assertEquals(R.string.error_network_down, e.getCodeRes());
		}
	}

	private void assertRefused(String operation, String siteId, String description) {
		try {
			request(operation, siteId);
			// fail throws AssertionError, not TaskException, so it escapes the catch and fails the
			// test.
			fail("no refusal for " + siteId);
		} catch (TaskException e) {
			assertEquals(description, e.getMessage());
		}
	}
}
