/*
 * Covers the registration and registrant screens: open races that lead to their registration
 * address, registrants by event then by race then by a name search, and registrants by race. On a
 * phone each step starts an activity from the captured intent, while on a sw600dp screen the lists
 * sit in the main activity's panes. answer() feeds a reply whose second entry lacks fields, and
 * stopping the server makes a search fail. hold and release keep downloads pending across a pause
 * or a back-stack return.
 */
package com.dravoro.sportup.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dravoro.sportup.DCMainActivity;
import com.dravoro.sportup.R;
import com.dravoro.sportup.SportUpTestCase;
import com.dravoro.sportup.stub.SportUpServer;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class InscriptionTest extends SportUpTestCase {

	/**
	 * Open races in the order both the registration list and the registrants-by-race list show
	 * them.
	 */
	private static final List<String> OPEN_RACES = Arrays.asList("Marathon", "Trail 50 km",
			"Trail 25 km", "10 km");

	/**
	 * refill waits for a new adapter because rows alone would return at once on the old, already
	 * filled list.
	 */
	private static List<String> search(final ListView list, final EditText field, final String text)
			throws Exception {
		refill(list, new Runnable() {
			public void run() {
				enter(field, text);
			}
		});
		// Reads the name column, not the title column the race lists use.
		return rows(list, R.id.nom);
	}

	@Test
	public void phoneRegistrationListsOpenRacesNewestFirstAndOpensTheirAddress() throws Exception {
		DCMainActivity main = main();
		menu(main, R.id.menu_inscrire);
		// On a phone the menu starts a separate activity, replayed here from the captured intent.
		DCPlusDetailInscrire inscrire = start(DCPlusDetailInscrire.class, next(main));
		assertEquals("S'inscrire", ((TextView) inscrire.findViewById(R.id.title)).getText().toString());
		ListView list = (ListView) inscrire.findViewById(R.id.list);
		assertEquals(OPEN_RACES, rows(list, R.id.titre));
		tap(list, 0);
		Intent web = next(inscrire);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The first race opens through a view intent carrying its registration address, for race
		// 301.
		assertEquals("http://localhost:18080/inscription/301", web.getDataString());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletRegistrationOpensTheRaceAddressFromItsPane() throws Exception {
		DCMainActivity main = main();
		menu(main, R.id.menu_inscrire);
		ListView list = (ListView) main.findViewById(R.id.list);
		assertEquals(OPEN_RACES, rows(list, R.id.titre));
		// Position 3, the last open race, opens the address of race 101.
		tap(list, 3);
		assertEquals("http://localhost:18080/inscription/101", next(main).getDataString());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void aRaceLackingAFieldIsToldAndTheRacesBeforeItShow() throws Exception {
		// Two entries keyed "0" and "1"; the second has only LIEU, so reading it fails while the
		// first race has already been added to the list.
		answer("{\"0\":{\"LIEU\":\"Lyon\",\"DEP\":\"69\",\"BI\":\"\",\"DATE\":\"05/04/26\","
				+ "\"COURSE\":\"Marathon\"},\"1\":{\"LIEU\":\"Lyon\"}}");
		// Clearing the dialogs first keeps an earlier dialog from satisfying alertMessage.
		ShadowDialog.reset();
		DCPlusDetailInscrire inscrire = start(DCPlusDetailInscrire.class, null);
		assertEquals(Arrays.asList("Marathon"), rows((ListView) inscrire.findViewById(R.id.list), R.id.titre));
		// Both the activity and the pane show the race read before the failure and an alert whose
		// message is the exception's class name.
		assertEquals("JSONException", alertMessage());

		ShadowDialog.reset();
		DCMainActivity main = main();
		menu(main, R.id.menu_inscrire);
		assertEquals(Arrays.asList("Marathon"), rows((ListView) main.findViewById(R.id.list), R.id.titre));
		assertEquals("JSONException", alertMessage());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void registrationLeftAndBackWhileItLoadsShowsItsRaces() throws Exception {
		DCMainActivity main = main();
		List<Runnable> held = hold();
		// The registration pane is left for the news one and brought back by popping the back
		// stack, all while its download is held.
		menu(main, R.id.menu_inscrire);
		menu(main, R.id.menu_actu);
		main.getSupportFragmentManager().popBackStackImmediate();
		release(held);
		assertEquals(OPEN_RACES, rows((ListView) main.findViewById(R.id.list), R.id.titre));
	}

	@Test
	public void racesPausedWhileTheyLoadStillShow() throws Exception {
		List<Runnable> held = hold();
		// Both activities are paused and resumed while their downloads are held, so the results
		// arrive after the resume.
		View inscrire = Robolectric.buildActivity(DCPlusDetailInscrire.class).setup().pause().resume()
				.get().findViewById(R.id.list);
		View verif = Robolectric.buildActivity(DCPlusDetailVerif.class).setup().pause().resume()
				.get().findViewById(R.id.list);
		release(held);
		assertEquals(OPEN_RACES, rows((ListView) inscrire, R.id.titre));
		assertEquals(OPEN_RACES, rows((ListView) verif, R.id.titre));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void aRegistrantSearchTellsTheServerCantBeReached() throws Exception {
		// Both the search activity and the search pane are built while the server still runs; only
		// the searches typed afterwards hit a stopped server.
		DCPlusDetailVerifRecherche recherche = start(DCPlusDetailVerifRecherche.class,
				new Intent().putExtra("number", "201"));
		DCMainActivity main = main();
		main.inscritsLineSelected("VERIF", null, "201");
		shadowOf(Looper.getMainLooper()).idle();
		String impossible = main.getString(R.string.Impossible);
		SportUpServer.stop();
		ShadowDialog.reset();
		// enter sends the Enter key, which starts the search; the failed request then shows the
		// Impossible message.
		enter((EditText) recherche.findViewById(R.id.search), "dup");
		assertEquals(impossible, alertMessage());
		ShadowDialog.reset();
		enter((EditText) main.findViewById(R.id.detail).findViewById(R.id.search), "dup");
		assertEquals(impossible, alertMessage());
	}

	@Test
	public void phoneRegistrantsByEventThroughRaceRegisterAndSearch() throws Exception {
		DCMainActivity main = main();
		menu(main, R.id.menu_inscrits);
		ListView events = (ListView) main.findViewById(R.id.list);
		assertEquals(Arrays.asList("Foulées d'Annecy", "Trail des Crêtes", "Marathon de Lyon"),
				rows(events, R.id.titre));
		tap(events, 1);
		DCPlusDetailVerifCourseActivity courses = start(DCPlusDetailVerifCourseActivity.class, next(main));
		ListView races = (ListView) courses.findViewById(R.id.list);
		assertEquals(Arrays.asList("Trail 25 km", "Trail 50 km"), rows(races, R.id.titre));
		tap(races, 0);

		DCPlusDetailInscrits inscrits = start(DCPlusDetailInscrits.class, next(courses));
		assertEquals("Trail 25 km", ((TextView) inscrits.findViewById(R.id.course)).getText().toString());
		inscrits.findViewById(R.id.buttonInscrire).performClick();
		assertEquals("http://localhost:18080/inscription/201", next(inscrits).getDataString());
		inscrits.findViewById(R.id.buttonVerif).performClick();

		DCPlusDetailVerifRecherche recherche = start(DCPlusDetailVerifRecherche.class, next(inscrits));
		EditText field = (EditText) recherche.findViewById(R.id.search);
		ListView found = recherche.getListView();
		// An empty search lists every registrant of the race, and "dup" narrows the list to one
		// name.
		assertEquals(Arrays.asList("DUPONT Marie", "MOREL Claire"), search(found, field, ""));
		assertEquals(Arrays.asList("DUPONT Marie"), search(found, field, "dup"));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletRegistrantsByEventInTheDetailPane() throws Exception {
		DCMainActivity main = main();
		menu(main, R.id.menu_inscrits);
		ListView events = (ListView) main.findViewById(R.id.list);
		rows(events, R.id.titre);
		// On a tablet, tapping an event opens the registrants pane directly, with no race list
		// step as on a phone.
		tap(events, 1);
		assertTrue(pane(main, R.id.detail) instanceof DCPlusDetailInscritsFragment);
		main.findViewById(R.id.buttonInscrire).performClick();
		assertEquals("http://localhost:18080/inscription/201", next(main).getDataString());
		main.findViewById(R.id.buttonVerif).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pane(main, R.id.detail) instanceof DCPlusDetailVerifRechercheFragment);
		// The search pane's list is found by the platform list id inside the detail pane, where
		// the phone reads it through getListView.
		ListView found = (ListView) main.findViewById(R.id.detail).findViewById(android.R.id.list);
		assertEquals(Arrays.asList("CHEVALIER Paul", "DUPONT Marie", "MOREL Claire"),
				search(found, (EditText) main.findViewById(R.id.detail).findViewById(R.id.search), ""));
	}

	@Test
	public void registrantsByRaceListsRacesNewestFirstThenSearches() throws Exception {
		DCMainActivity main = main();
		menu(main, R.id.menu_inscrits_course);
		// Registrants by race first lists the open races; the first one's search with no text
		// gives two registrants.
		DCPlusDetailVerif verif = start(DCPlusDetailVerif.class, next(main));
		ListView list = (ListView) verif.findViewById(R.id.list);
		assertEquals(OPEN_RACES, rows(list, R.id.titre));
		tap(list, 0);
		DCPlusDetailVerifRecherche recherche = start(DCPlusDetailVerifRecherche.class, next(verif));
		assertEquals(Arrays.asList("BONNET Julie", "GARCIA Hugo"), search(recherche.getListView(),
				(EditText) recherche.findViewById(R.id.search), ""));
	}
}
