package com.mivador.common.utils;

import static org.junit.Assert.assertTrue;

import com.mivador.acsysmobile.utils.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * With the app started, an exception that nothing catches leaves its stack trace in a
 * file under the crash-log path.
 */
@RunWith(RobolectricTestRunner.class)
public class UEHandlerTest {

	@Test
	public void uncaughtExceptionIsWrittenToTheCrashLog() throws Exception {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				throw new IllegalStateException("crash log check");
			}
		});
		thread.start();
		thread.join();

		File[] logs = new File(AppSettings.getCrashLogPath()).listFiles();
		assertTrue(logs != null && logs.length > 0);
		String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
		assertTrue(log.contains("IllegalStateException: crash log check"));
		assertTrue(log.contains("UEHandlerTest"));
	}
}
