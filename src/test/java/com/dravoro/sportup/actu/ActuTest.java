/*
 * Drives the news screen of the main activity against the local server. The menu opens the list,
 * whose rows are checked newest first, and a tapped row opens its detail: in a separate activity
 * on a phone, or in the detail pane on a sw600dp screen. Two tests use hold and release from the
 * base class so that downloads finish after a refresh, a pause or the activity's destruction. They
 * check the list and detail still end with the right content.
 */
package com.dravoro.sportup.actu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravoro.sportup.DCMainActivity;
import com.dravoro.sportup.R;
import com.dravoro.sportup.SportUpTestCase;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

public class ActuTest extends SportUpTestCase {

	/**
	 * The "%02d" pattern pads to two digits, so a year ending in 05 gives "05", the form the date
	 * column shows.
	 */
	private static final String YEAR = String.format("%02d", YY);
	private static final String LAST_YEAR = String.format("%02d", YY - 1);

	/** News newest first, across months and years, with "</br>" shown as a space. */
	private static ListView news(DCMainActivity main) throws Exception {
		// The menu only swaps in the news fragment; rows then waits until its download has filled
		// the adapter.
		menu(main, R.id.menu_actu);
		ListView list = (ListView) main.findViewById(R.id.track_list);
		assertEquals(Arrays.asList("18/03/" + YEAR, "05/02/" + YEAR, "27/12/" + LAST_YEAR),
				rows(list, R.id.date));
		// rows is called again here, building fresh row views, to read the text column of the
		// newest item.
		assertEquals("Un parcours de 50 km. Départ de Grenoble.", rows(list, R.id.texte).get(0));
		return list;
	}

	@Test
	public void phoneOpensTheItemInItsActivity() throws Exception {
		DCMainActivity main = main();
		// Position 1 is the second newest item, the one dated 05/02 of this year.
		tap(news(main), 1);
		Intent intent = next(main);
		assertEquals(DCActuDetailActivity.class.getName(), intent.getComponent().getClassName());

		// Robolectric records the started intent without launching it, so the same intent is
		// replayed to build the detail activity.
		final DCActuDetailActivity detail = start(DCActuDetailActivity.class, intent);
		final TextView title = (TextView) detail.findViewById(R.id.TitleActu);
		// The title is set only once the detail download ends, so an empty title means the item
		// has not arrived yet.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return title.getText().length() > 0;
			}
		});
		assertEquals("Ouverture des inscriptions du Marathon de Lyon", title.getText().toString());
		WebView body = (WebView) detail.findViewById(R.id.actu);
		// The body goes into the web view through loadData, which the shadow records, since it
		// renders nothing.
		assertTrue(shadowOf(body).getLastLoadData().data
				.contains("Les inscriptions sont ouvertes jusqu'au 1er mars."));
	}

	@Test
	public void refreshShowsEachItemOnceAndEndsWithTheScreen() throws Exception {
		// The controller is kept so the activity can be paused, stopped and destroyed later in the
		// test.
		ActivityController<DCMainActivity> controller = Robolectric.buildActivity(DCMainActivity.class).setup();
		// Holding starts before the menu, so both the fragment's first download and the explicit
		// refresh wait and then run in order; three rows afterwards shows the two results did not
		// add up to six.
		List<Runnable> held = hold();
		menu(controller.get(), R.id.menu_actu);
		DCActuFragment news = (DCActuFragment) pane(controller.get(), R.id.content);
		news.Refresh();
		release(held);
		ListView list = (ListView) controller.get().findViewById(R.id.track_list);
		assertEquals(3, rows(list, R.id.date).size());

		held = hold();
		news.Refresh();
		// While the second refresh is held, the list still shows the three rows of the first.
		assertEquals(3, list.getAdapter().getCount());
		release(held);
		assertEquals(3, rows(list, R.id.date).size());

		held = hold();
		news.Refresh();
		// The activity is destroyed before the held refresh runs, so its result arrives with no
		// screen; the test passes as long as nothing throws.
		controller.pause().stop().destroy();
		release(held);
	}

	@Test
	public void anItemPausedWhileItLoadsStillShows() throws Exception {
		// Holding begins before the activity is built, so its download is still pending through
		// the pause and resume.
		List<Runnable> held = hold();
		ActivityController<DCActuDetailActivity> controller = Robolectric.buildActivity(
				DCActuDetailActivity.class, new Intent().putExtra("number", "3")).setup();
		controller.pause().resume();
		release(held);
		final TextView title = (TextView) controller.get().findViewById(R.id.TitleActu);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return title.getText().length() > 0;
			}
		});
		assertEquals("Nouveau parcours pour le Trail des Crêtes", title.getText().toString());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletOpensTheItemInTheDetailPane() throws Exception {
		final DCMainActivity main = main();
		// Position 2 is the oldest item, dated 27/12 of the previous year.
		tap(news(main), 2);
		assertTrue(pane(main, R.id.detail) instanceof DCActuDetailFragment);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) main.findViewById(R.id.TitleActu)).getText().length() > 0;
			}
		});
		assertEquals("Résultats de la Corrida de Noël",
				((TextView) main.findViewById(R.id.TitleActu)).getText().toString());
	}
}
