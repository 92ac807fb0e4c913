/*
 * Drives the calendar: the list of events, the filter by the month spinner, each event's races, a
 * race's detail and its organiser. On a phone each step starts its own activity from the previous
 * one's intent, while on a sw600dp screen the races and the detail replace each other in the
 * detail pane. The registration button opens the race's address through a view intent. The last
 * tests check that a download finishing after the pane is left does not leave the loading dialog
 * up. They also check which INSC values show the registration button.
 */
package com.dravoro.sportup.calendrier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravoro.sportup.DCMainActivity;
import com.dravoro.sportup.R;
import com.dravoro.sportup.SportUpTestCase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class CalendrierTest extends SportUpTestCase {

	/**
	 * Opens the calendar from the menu and checks its four events in the order the list shows
	 * them, together with the screen title.
	 */
	private static ListView calendar(DCMainActivity main) throws Exception {
		menu(main, R.id.menu_calendrier);
		ListView list = (ListView) main.findViewById(R.id.list);
		assertEquals(Arrays.asList("Semi de Nantes", "Foulées d'Annecy", "Trail des Crêtes",
				"Marathon de Lyon"), rows(list, R.id.titre));
		assertEquals("Calendrier", main.getTitle().toString());
		return list;
	}

	/**
	 * Detail fields are filled by a download, so tests wait for the chosen text view to become
	 * non-empty before reading it.
	 */
	private static void waitForText(final Activity activity, final int id) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) activity.findViewById(id)).getText().length() > 0;
			}
		});
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void phoneFiltersByMonthAndShowsTheEventsRacesWithRegistration() throws Exception {
		DCMainActivity main = main();
		ListView list = calendar(main);
		// Entry 7 of the month spinner, applied with the search button, narrows the list to a
		// single event.
		choose((Spinner) main.findViewById(R.id.spinner), 7);
		press(list, main.findViewById(R.id.search));
		assertEquals(Arrays.asList("Foulées d'Annecy"), rows(list, R.id.titre));

		tap(list, 0);
		Intent intent = next(main);
		assertEquals(DCCalendrierCourseActivity.class.getName(), intent.getComponent().getClassName());
		// The intent carries the event number and its race list, here two races, so the races
		// screen receives both from its caller.
		assertEquals("10", intent.getStringExtra(DCCalendrierCourseActivity.ARG_NUMBER));
		assertEquals(2, ((ArrayList<?>) intent.getSerializableExtra(DCCalendrierCourseActivity.ARG_LIST)).size());

		DCCalendrierCourseActivity courses = start(DCCalendrierCourseActivity.class, intent);
		assertEquals("Foulées d'Annecy", text(courses, R.id.course));
		ListView races = (ListView) courses.findViewById(R.id.list);
		assertEquals(Arrays.asList("10 km", "Semi-marathon"), rows(races, R.id.titre));
		assertEquals("(74-Annecy)", rows(races, R.id.texte).get(0));
		// A row built by the adapter outside the list still has its registration button wired, so
		// clicking it starts the view intent of race 101.
		View first = races.getAdapter().getView(0, null, races);
		first.findViewById(R.id.buttonInscrire).performClick();
		assertEquals("http://localhost:18080/inscription/101", next(courses).getDataString());

		// Tapping the second race opens its detail with the race number 102 as num_course.
		tap(races, 1);
		Intent detail = next(courses);
		assertEquals(DCCalendrierCourseDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("102", detail.getStringExtra("num_course"));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletShowsTheRacesAndTheirDetailInTheDetailPane() throws Exception {
		DCMainActivity main = main();
		// Position 2 is the trail event, whose two races then appear in the detail pane rather
		// than in a new activity.
		tap(calendar(main), 2);
		assertTrue(pane(main, R.id.detail) instanceof DCCalendrierCourseFragment);
		ListView races = (ListView) main.findViewById(R.id.detail).findViewById(R.id.list);
		assertEquals(Arrays.asList("Trail 25 km", "Trail 50 km"), rows(races, R.id.titre));
		tap(races, 1);
		// Tapping a race replaces the races fragment in the same pane with the race's detail
		// fragment.
		assertTrue(pane(main, R.id.detail) instanceof DCCalendrierCourseDetailFragment);
		waitForText(main, R.id.evenement);
		assertEquals("Trail 50 km", text(main, R.id.course));
	}

	@Test
	public void phoneRaceDetailShowsDistanceInfosAndTheOrganiser() throws Exception {
		// The detail activity is started directly with a race number and name, without going
		// through the event list.
		DCCalendrierCourseDetailActivity detail = start(DCCalendrierCourseDetailActivity.class,
				new Intent().putExtra("num_course", "101").putExtra("course", "10 km"));
		waitForText(detail, R.id.evenement);
		assertEquals("Foulées d'Annecy", text(detail, R.id.evenement));
		assertEquals("10 km", text(detail, R.id.course));
		// The info web view gets the distance line, two line breaks and then the race's own HTML
		// text, all in one loadData string.
		assertEquals("Distance : 10 Km<br><br><p>Départ 9h00 au bord du lac.</p>",
				shadowOf((WebView) detail.findViewById(R.id.infos)).getLastLoadData().data);

		((Button) detail.findViewById(R.id.buttonOrganisateur)).performClick();
		DCCalendrierOrganisateurActivity organiser = start(DCCalendrierOrganisateurActivity.class,
				next(detail));
		assertEquals("Comité des Foulées", text(organiser, R.id.nom));
		assertEquals("Club : AC Annecy", text(organiser, R.id.club));
		assertEquals("12 rue du Lac\nBP 4\n74000 Annecy", text(organiser, R.id.adresse));
		assertEquals("Tél : 04 50 00 00 01", text(organiser, R.id.tel));
		assertEquals("contact@foulees-annecy.fr", text(organiser, R.id.email));
		assertEquals("http://www.foulees-annecy.fr", text(organiser, R.id.net));
		// Leaving the organiser screen by back sets RESULT_OK and a result intent whose value_ads
		// flag is true.
		organiser.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(organiser).getResultCode());
		assertTrue(shadowOf(organiser).getResultIntent().getBooleanExtra(
				organiser.getString(R.string.value_ads), false));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletRaceDetailWithoutPosterOpensTheOrganiser() throws Exception {
		DCMainActivity main = main();
		// Calls the main activity's race selection the way the races pane would, then idles the
		// looper so the fragment transaction commits.
		main.calendrierCourseSelected("102", "Semi-marathon");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		waitForText(main, R.id.evenement);
		assertEquals("Semi-marathon", text(main, R.id.course));
		// Only the start is compared, since the rest of the info text belongs to the race's
		// description.
		assertTrue(shadowOf((WebView) main.findViewById(R.id.infos)).getLastLoadData().data
				.startsWith("Distance : 21.1 Km"));
		main.findViewById(R.id.buttonOrganisateur).performClick();
		Intent organiser = next(main);
		assertEquals(DCCalendrierOrganisateurActivity.class.getName(),
				organiser.getComponent().getClassName());
		// The organiser intent carries the whole race detail as a serializable extra, here
		// identified by its race number.
		assertEquals("102", ((CalendrierDetailDTO) organiser.getSerializableExtra(
				"CalendrierDetailDTO")).getNum_course());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletRaceDetailLeftBeforeItLoadsEndsItsDownload() throws Exception {
		DCMainActivity main = main();
		// The detail's download is held so the pane can be popped before it loads; after release,
		// the latest dialog, its loading one, must be closed.
		List<Runnable> held = hold();
		main.calendrierCourseSelected("102", "Semi-marathon");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		main.getSupportFragmentManager().popBackStackImmediate();
		release(held);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void onlyInscExactlyOuiShowsTheRegistrationButton() throws Exception {
		// Three races whose INSC values differ only by case or by value; COURSE repeats the value
		// so each row can be told apart.
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (String insc : new String[] { "OUI", "oui", "NON" }) {
			HashMap<String, String> race = new HashMap<String, String>();
			race.put("NUM_EVT", "7");
			race.put("COURSE", insc);
			race.put("INSC", insc);
			list.add(race);
		}
		DCCalendrierCourseActivity courses = start(DCCalendrierCourseActivity.class, new Intent()
				.putExtra(DCCalendrierCourseActivity.ARG_NUMBER, "7")
				.putExtra(DCCalendrierCourseActivity.ARG_LIST, list));
		ListView races = (ListView) courses.findViewById(R.id.list);
		// Only the exact "OUI" shows the registration button; "oui" and "NON" both hide it.
		int[] expected = { View.VISIBLE, View.GONE, View.GONE };
		for (int i = 0; i < 3; i++) {
			assertEquals(expected[i], races.getAdapter().getView(i, null, races)
					.findViewById(R.id.buttonInscrire).getVisibility());
		}
	}
}
