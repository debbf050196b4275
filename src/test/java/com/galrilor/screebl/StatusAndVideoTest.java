/*
 * Checks the app's status ping and new-video check against a real HTTP server run as a separate
 * Java process, which serves whatever files a test writes into a temporary folder. Before each
 * test the server starts on a free port, and the status and video-feed URLs are set as system
 * properties that point at it. After each test the process is destroyed. A test stores the files
 * to serve, sets preferences, boots the app, turns it on and fires alarms or waits, then checks
 * toasts, preferences, sensor listeners or notifications.
 */
package com.galrilor.screebl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowToast;

/** Runs against the server stand-in (stubs/server) on a free loopback port. */
public class StatusAndVideoTest extends AppTestBase {

	private static final int NOTIF_NEW_VIDEO = 9656457;

	@Rule
	public TemporaryFolder data = new TemporaryFolder();
	private Process server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the server pick any free port, which it reports on its first output line.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/StubServer.java", "0",
				data.getRoot().getPath()).redirectErrorStream(true).start();
		// readLine blocks until that line arrives; a line "listening on 40123" leaves the port
		// "40123".
		String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().replace("listening on ", "");
		System.setProperty("screebl.statusUrl", "http://127.0.0.1:" + port + "/api/status/");
		System.setProperty("screebl.videoFeedUrl", "http://127.0.0.1:" + port + "/feeds/videos.xml?playlist_id=");
	}

	@After
	public void stopServer() {
		// @After also runs after a failing test, so the server never outlives its test.
		server.destroy();
	}

	/**
	 * Writes UTF-8 text under the served folder, creating missing directories and replacing any
	 * earlier content at the same path.
	 */
	private void store(String pPath, String pContent) throws Exception {
		File f = new File(data.getRoot(), pPath);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), pContent.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void pingFetchesTheStatusAndTheServiceStartsItsIntent() throws Exception {
		store("status/com.galrilor.screebl.json", "{\"intent\":{\"id\":\"7\",\"broadcast\":false,"
				+ "\"targetClass\":\"com.galrilor.screebl.ScreeblBackgroundService\",\"action\":\"com.galrilor.screebl.expire\","
				+ "\"data\":\"http://bogus.com\",\"extras\":{\"expiredVersion\":\"300\"}}}");
		prefs.edit().putString("prefs_ping", "20").commit();
		boot();
		// "alarm" fires the earliest scheduled alarm, which here is expected to be the status
		// check.
		exec("tap config_toggle", "alarm");
		assertEquals("Version Expired", ShadowToast.getTextOfLatestToast());
		assertEquals(300, prefs.getLong("expiredVersion", 0));
	}

	@Test
	public void pingRestartsSensorsThatWentQuiet() throws Exception {
		prefs.edit().putString("prefs_ping", "20").commit();
		boot();
		exec("tap config_toggle");
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Iterates a copy, since unregistering changes the listener list being looped over.
		for (SensorEventListener l : new ArrayList<>(shadowOf(sm).getListeners())) {
			sm.unregisterListener(l);
		}
		// Waiting sixty-one seconds fires every alarm due in that span; one of them must register
		// the sensors again.
		exec("wait 61");
		assertFalse(shadowOf(sm).getListeners().isEmpty());
	}

	@Test
	public void aFailedStatusCheckLengthensThePeriodByADay() throws Exception {
		prefs.edit().putString("prefs_ping", "20").commit();
		boot();
		exec("tap config_toggle", "alarm");
		// No status file was stored, so the check fails; the period is expected to become two
		// days, with no toast shown.
		assertEquals(2 * AlarmManager.INTERVAL_DAY, prefs.getLong("status.checkFreq", 0));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newestVideoIsNotifiedOnce() throws Exception {
		// Video ids, one per line, newest first.
		store("playlists/PLscreeblnews", "vidB\nvidA\n");
		boot();
		exec("tap config_toggle", "wait 61");
		Notification n = notification(NOTIF_NEW_VIDEO);
		assertEquals("newvideo", iconOf(n));
		assertEquals("vnd.youtube:vidB", shadowOf(n.contentIntent).getSavedIntent().getDataString());

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling first means that any notification found after the next alarm can only be a
		// new post.
		nm.cancel(NOTIF_NEW_VIDEO);
		exec("alarm");
		assertNull("vidB was notified already", notification(NOTIF_NEW_VIDEO));
		store("playlists/PLscreeblnews", "vidC\nvidB\nvidA\n");
		exec("alarm");
		assertEquals("vnd.youtube:vidC", shadowOf(notification(NOTIF_NEW_VIDEO).contentIntent).getSavedIntent().getDataString());
		assertTrue(alarms().contains(".ScreeblVideoCheckAlarmReceiver"));
	}
}
