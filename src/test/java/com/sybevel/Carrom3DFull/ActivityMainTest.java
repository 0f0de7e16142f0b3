/*
 * Checks under Robolectric that a first launch of ActivityMain starts the Eula activity for a
 * result, with request code 301 and the EulaButton extra set.
 */
package com.sybevel.Carrom3DFull;

import android.content.Intent;

import com.sybevel.Carrom3DFull.GameSelection.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
	@Test
	public void firstStartOpensEulaForRequest301() {
		// setup() runs create, start and resume, so the launch logic has already run.
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("com.sybevel.Carrom3DFull.Help.Eula", started.intent.getComponent().getClassName());
		assertEquals(301, started.requestCode);
		// The default is false, so an absent extra fails the check.
		assertTrue(started.intent.getBooleanExtra("com.sybevel.Carrom3DFull.EulaButton", false));
	}
}
