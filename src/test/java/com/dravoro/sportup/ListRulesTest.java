/*
 * Runs the calendar, results and registrants lists against the stub server and checks the
 * addresses they request, the order of their rows and what a tap hands on. It also checks the
 * dialogs that show while a search loads or when the server cannot be reached.
 */
package com.dravoro.sportup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.Spinner;

import com.dravoro.sportup.calendrier.DCCalendrierCourseFragment;
import com.dravoro.sportup.plus.DCPlusDetailInscrire;
import com.dravoro.sportup.plus.DCPlusDetailVerif;
import com.dravoro.sportup.stub.SportUpServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The rules of the list screens: the filters' query, the date keys and the unreachable server. */
public class ListRulesTest extends SportUpTestCase {

	/**
	 * The latest entry of requests, which the tests compare with a path plus its query.
	 */
	private static String lastRequest() {
		return requests.get(requests.size() - 1);
	}

	/** Chooses the three filters and searches, then gives the address asked. */
	private static String filter(DCMainActivity main, int month, int year, int dep) throws Exception {
		// spinner, spinner1 and spinner2 feed SU_MOIS, SU_AN and SU_DEP, in that order in the
		// query.
		choose((Spinner) main.findViewById(R.id.spinner), month);
		choose((Spinner) main.findViewById(R.id.spinner1), year);
		choose((Spinner) main.findViewById(R.id.spinner2), dep);
		main.findViewById(R.id.search).performClick();
		settle();
		return lastRequest();
	}

	@Test
	public void filtersBuildTheQueryInOrderAndTitleRowsAddNone() throws Exception {
		// An empty object gives every list zero rows, so only the requests matter here.
		answer("{}");
		DCMainActivity main = main();
		// The index of "74" is looked up in depLib, so the test does not depend on the
		// department's position.
		int dep74 = Arrays.asList(main.getResources().getStringArray(R.array.depLib)).indexOf("74");
		menu(main, R.id.menu_calendrier);
		settle();
		assertEquals("/calendrier", lastRequest());
		// Each chosen filter adds "&KEY=value" in the order month, year, department, and the first
		// one follows "?" directly; here month position 7 must give SU_MOIS=06.
		assertEquals("/calendrier?&SU_MOIS=06&SU_AN=" + (YY + 1) + "&SU_DEP=74",
				filter(main, 7, 2, dep74));
		// Position 1 in every spinner adds nothing, so the bare path is asked.
		assertEquals("/calendrier", filter(main, 1, 1, 1));
		assertEquals("/calendrier?&SU_AN=" + YY, filter(main, 0, 3, 0));

		menu(main, R.id.menu_resultat);
		settle();
		assertEquals("/resultats", lastRequest());
		assertEquals("/resultats?&SU_MOIS=12&SU_AN=" + (YY - 1), filter(main, 13, 3, 0));

		menu(main, R.id.menu_inscrits);
		settle();
		assertEquals("/inscriptions", lastRequest());
		// On the registrants screen, year position 0 and month position 1 add nothing, which
		// leaves the department alone.
		assertEquals("/inscriptions?&SU_DEP=74", filter(main, 1, 0, dep74));
	}

	@Test
	public void eventDatesSortInTheirShortOrLongFormAndUncutDatesComeFirst() throws Exception {
		// A race entry template: its key, NUM_EVT, EVENEMENT, DATE and a NUM_COURSE suffix, with
		// the same fixed values everywhere else.
		String race = "\"%s\":{\"NUM_EVT\":\"%s\",\"EVENEMENT\":\"%s\",\"DATE\":\"%s\",\"NUM_COURSE\":\"1%s\","
				+ "\"COURSE\":\"C\",\"LIEU\":\"L\",\"DEP\":\"01\",\"INSC\":\"OUI\",\"BI\":\"\",\"FICHIER\":\"\"}";
		// Four events: one whose DATE is a bare year, one with a weekday-and-date DATE, one with a
		// short date, and one at the year before's end in the weekday form.
		answer("{" + String.format(race, 0, 1, "Sans date", "2026", 1) + ","
				+ String.format(race, 1, 2, "Forme longue", "Lundi 14/01/26", 2) + ","
				+ String.format(race, 2, 3, "Forme courte", "05/03/26", 3) + ","
				+ String.format(race, 3, 4, "Fin d'année", "Jeudi 30/12/25", 4) + "}");
		// The undated event must come first, then 30/12/25, 14/01/26 and 05/03/26 in date order,
		// whether or not the weekday is present.
		List<String> byDate = Arrays.asList("Sans date", "Fin d'année", "Forme longue", "Forme courte");
		DCMainActivity main = main();
		menu(main, R.id.menu_calendrier);
		assertEquals(byDate, rows((ListView) main.findViewById(R.id.list), R.id.titre));
		menu(main, R.id.menu_inscrits);
		assertEquals(byDate, rows((ListView) main.findViewById(R.id.list), R.id.titre));
		menu(main, R.id.menu_resultat);
		// The results list must show the exact reverse of this order.
		Collections.reverse(byDate);
		assertEquals(byDate, rows((ListView) main.findViewById(R.id.list), R.id.titre));
	}

	/** Each race of the search once, on screen and in what a tap hands on. */
	@Test
	public void aSearchWhileTheListLoadsShowsOnlyTheSearch() throws Exception {
		DCMainActivity main = main();
		List<String> deps = Arrays.asList(main.getResources().getStringArray(R.array.depLib));
		int[] sections = { R.id.menu_calendrier, R.id.menu_resultat, R.id.menu_inscrits };
		String[] dep = { "74", "75", "74" };
		for (int i = 0; i < sections.length; i++) {
			// Per the test's name, the search is made while the section's first load is still
			// held, and both are then let through together.
			List<Runnable> held = hold();
			menu(main, sections[i]);
			choose((Spinner) main.findViewById(R.id.spinner2), deps.indexOf(dep[i]));
			main.findViewById(R.id.search).performClick();
			release(held);
			ListView list = (ListView) main.findViewById(R.id.list);
			// Rows are written as "(DEP-LIEU)", so each must start with the searched department.
			for (String place : rows(list, R.id.texte)) {
				assertTrue(place, place.startsWith("(" + dep[i] + "-"));
			}
			tap(list, 0);
			List<?> races = (List<?>) next(main).getSerializableExtra(DCCalendrierCourseFragment.ARG_LIST);
			// The list handed on by a tap must hold no duplicates: its size equals the size of the
			// set built from it.
			assertEquals(new HashSet<Object>(races).size(), races.size());
		}
	}

	@Test
	public void aSearchLeftWhileItLoadsTakesItsDialogAlong() throws Exception {
		DCMainActivity main = main();
		int[] sections = { R.id.menu_calendrier, R.id.menu_resultat };
		for (int section : sections) {
			menu(main, section);
			settle();
			List<Runnable> held = hold();
			main.findViewById(R.id.search).performClick();
			// Leaving for the news section while the search still loads must not leave its
			// progress dialog on screen after the load completes.
			menu(main, R.id.menu_actu);
			release(held);
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}

	@Test
	public void listScreensTellTheServerCantBeReached() throws Exception {
		SportUpServer.stop();
		String impossible = main().getString(R.string.Impossible);
		int[] sections = { R.id.menu_actu, R.id.menu_calendrier, R.id.menu_resultat, R.id.menu_inscrits };
		for (int section : sections) {
			// Cleared for each section, so each check sees only the dialog that section opens.
			ShadowDialog.reset();
			menu(main(), section);
			assertEquals(impossible, alertMessage());
		}
		// The registration and registrants activities must show the same message when the server
		// cannot be reached.
		assertEquals(impossible, dialogMessage(DCPlusDetailInscrire.class));
		assertEquals(impossible, dialogMessage(DCPlusDetailVerif.class));
	}
}
