/*
 * Checks when coming back to a detail screen starts the ad screen, with the preferences written
 * directly. Each screen is opened with the extra "number" set to "1", stopped and restarted; the
 * next started intent must be DCAdsActivity carrying the stored image only while "service" is
 * false and the image is non-empty.
 */
package com.dravoro.sportup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.dravoro.sportup.actu.DCActuDetailActivity;
import com.dravoro.sportup.plus.DCPlusDetailInscrits;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class AdsTest extends SportUpTestCase {

	private static final String IMAGE = "http://localhost:18080/pub.png";

	/**
	 * commit() writes synchronously, so the screens built right after already read the new values.
	 */
	private static void settings(Boolean paid, String image) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("service", paid).putString("image", image).commit();
	}

	/** Opens the screen, leaves it and comes back: gives what it started on coming back. */
	private static Intent comeBack(Class<? extends Activity> type) {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type,
				new Intent().putExtra("number", "1")).setup();
		// Opening the screen the first time must start nothing; only the return may.
		assertNull(next(controller.get()));
		// Runs the lifecycle through a full stop and a restart, as when the user leaves and comes
		// back.
		controller.pause().stop().restart().start().resume();
		return next(controller.get());
	}

	@Test
	public void comingBackToANewsItemShowsTheAdImage() throws Exception {
		settings(false, IMAGE);
		Intent ad = comeBack(DCActuDetailActivity.class);
		assertEquals(DCAdsActivity.class.getName(), ad.getComponent().getClassName());
		assertEquals(IMAGE, ad.getStringExtra("image"));

		DCAdsActivity ads = start(DCAdsActivity.class, ad);
		((android.view.ViewGroup) ads.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertTrue(ads.isFinishing());
	}

	@Test
	public void noAdOnceTheServiceIsPaidOrWithoutAnImage() throws Exception {
		// A paid service shows no ad on either screen.
		settings(true, IMAGE);
		assertNull(comeBack(DCActuDetailActivity.class));
		assertNull(comeBack(DCPlusDetailInscrits.class));
		// An empty image address also shows no ad.
		settings(false, "");
		assertNull(comeBack(DCActuDetailActivity.class));
		assertNull(comeBack(DCPlusDetailInscrits.class));
		// The unpaid setting with an image is restored, so the last assertion shows that
		// DCPlusDetailInscrits does start the ad.
		settings(false, IMAGE);
		assertEquals(DCAdsActivity.class.getName(),
				comeBack(DCPlusDetailInscrits.class).getComponent().getClassName());
	}
}
