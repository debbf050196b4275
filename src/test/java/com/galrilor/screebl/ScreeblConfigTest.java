package com.galrilor.screebl;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ScreeblConfigTest {

	@Test
	public void showsOffAndStartButtonStartsTheService() {
		ScreeblConfig activity = Robolectric.setupActivity(ScreeblConfig.class);
		assertEquals("Screebl is OFF", ((TextView) activity.findViewById(R.id.config_state)).getText().toString());

		assertEquals(ScreeblBackgroundService.ACTION_PRIME, Shadows.shadowOf(activity).getNextStartedService().getAction());
		activity.findViewById(R.id.config_toggle).performClick();

		Intent started = Shadows.shadowOf(activity).getNextStartedService();
		assertEquals(ScreeblBackgroundService.ACTION_START_BACKGROUND_SERVICE, started.getAction());
		assertEquals(ScreeblBackgroundService.class.getName(), started.getComponent().getClassName());
	}
}
