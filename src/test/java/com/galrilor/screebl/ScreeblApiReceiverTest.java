/*
 * Tests the broadcast API. Commands move the service between OFF, ON and PAUSED, and the state
 * query answers through an ordered broadcast's result data. Range changes are broadcast with their
 * status, and a blank action starts nothing.
 */
package com.galrilor.screebl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galrilor.screebl.ScreeblBackgroundService.RunningState;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ScreeblApiReceiverTest extends AppTestBase {

	private static final String CMD = "com.galrilor.screebl.full.api.intent.cmd.";

	private String stateAnswer() throws Exception {
		final List<String> answer = new ArrayList<>();
		// The final receiver runs after all others and sees the result code and data that the API
		// receiver set.
		app.sendOrderedBroadcast(new Intent(ScreeblApiReceiver.SCREEBL_API_INTENT_CMD_SERVICE_STATE), null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				assertEquals(Activity.RESULT_OK, getResultCode());
				answer.add(getResultData());
			}
		}, null, 0, null, null);
		// Lets the main looper deliver the broadcast; answer.get(0) throws if no answer arrived.
		exec("wait 0");
		return answer.get(0);
	}

	@Test
	public void commandsDriveTheServiceAndStateAnswersRunningOrStopped() throws Exception {
		boot();
		assertEquals("STOPPED", stateAnswer());
		exec("broadcast " + CMD + "START_SERVICE");
		assertEquals(RunningState.ON, state());
		assertEquals("RUNNING", stateAnswer());
		exec("broadcast " + CMD + "SUSPEND_SERVICE");
		assertEquals(RunningState.PAUSED, state());
		assertEquals("paused is reported as stopped", "STOPPED", stateAnswer());
		exec("broadcast " + CMD + "RESUME_SERVICE");
		assertEquals(RunningState.ON, state());
		exec("broadcast " + CMD + "STOP_SERVICE");
		assertEquals(RunningState.OFF, state());
	}

	@Test
	public void rangeChangesAreBroadcastWithTheirStatus() throws Exception {
		boot();
		startInRange();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent last = null;
		// Keeps the last in-range broadcast; if none was sent, last stays null and the assertion
		// fails with NullPointerException.
		for (Intent i : sent) {
			if (ScreeblApiReceiver.SCREEBL_API_BROADCAST_INTENT_IN_RANGE.equals(i.getAction())) {
				last = i;
			}
		}
		assertTrue(last.getBooleanExtra(ScreeblApiReceiver.SCREEBL_API_BROADCAST_EXTRA_IN_RANGE_STATUS, false));
	}

	@Test
	public void aBlankActionIsIgnored() throws Exception {
		boot();
		// Called directly, not broadcast, so only the receiver's own handling of the blank action
		// is tested.
		new ScreeblApiReceiver().onReceive(app, new Intent(" "));
		assertEquals(null, shadowOf(app).getNextStartedService());
	}
}
