/*
 * Robolectric tests of the results screens, run as a phone and, through the sw600dp qualifier, as
 * a tablet. They cover the events list from the main menu, an event's races, a race's paged and
 * searched ranking, one runner's details and sharing, and PDF results shown in a WebView. On a
 * phone each step takes the intent the previous screen started and starts that activity by hand.
 * On a tablet the same steps swap the fragment in the main activity's detail pane or open a
 * dialog.
 */
package com.dravoro.sportup.resultat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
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
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class ResultatTest extends SportUpTestCase {

	/** A result row of the given rank, without NB_RESULTAT. */
	private static final String ROW = "{\"GENERAL\":\"%s\",\"DOSSARD\":\"1\",\"TEMPS\":\"\",\"NOM\":\"N\",\"PRENOM\":\"P\","
			+ "\"CAT\":\"\",\"CLASS_CAT\":\"\",\"TOTAL_CAT\":\"\",\"CLUB\":\"\","
			+ "\"LIBRE1\":\"\",\"LIBRE2\":\"\",\"LIBRE3\":\"\",\"LIBRE4\":\"\",\"LIBRE5\":\"\"}";

	/**
	 * Port 18080 is SportUpServer.PORT; both the intent extra and the viewer's WebView must hold
	 * this whole address unchanged.
	 */
	private static final String PDF = "http://docs.google.com/viewer?embedded=true&url=http://localhost:18080/pdf/402.pdf";

	/**
	 * Index 1 of the returned list is Corrida de Noël, the event the tap tests open.
	 */
	private static ListView results(DCMainActivity main) throws Exception {
		menu(main, R.id.menu_resultat);
		ListView list = (ListView) main.findViewById(R.id.list);
		assertEquals(Arrays.asList("Semi de Nantes", "Corrida de Noël"), rows(list, R.id.titre));
		assertEquals("Résultats", main.getTitle().toString());
		return list;
	}

	/**
	 * Starts a race's ranking directly with the extras the race list puts in its intent, skipping
	 * the menu and event screens.
	 */
	private static DCResultatDetailCourseActivity race(String number) throws Exception {
		return start(DCResultatDetailCourseActivity.class, new Intent().putExtra("number", number)
				.putExtra("course", "Corrida 8 km").putExtra("evenement", "Corrida de Noël"));
	}

	/**
	 * The search field is looked up under the list's parent view, so it must sit in the same
	 * layout as the list.
	 */
	private static void search(final ListView list, final String text) throws Exception {
		refill(list, new Runnable() {
			public void run() {
				enter((EditText) ((android.view.View) list.getParent()).findViewById(R.id.search), text);
			}
		});
	}

	@Test
	public void phoneListsTheEventsRacesAndOpensResultsOrPdf() throws Exception {
		DCMainActivity main = main();
		tap(results(main), 1);
		Intent intent = next(main);
		DCResultatDetailActivity detail = start(DCResultatDetailActivity.class, intent);
		assertEquals("Corrida de Noël", detail.getTitle().toString());
		ListView races = (ListView) detail.findViewById(R.id.list);
		assertEquals(Arrays.asList("Corrida 8 km", "Course des enfants"), rows(races, R.id.titre));

		// Race row 0 has results online and must open the ranking of race 401. Row 1 has only a
		// PDF and must send the viewer address in "url" instead.
		tap(races, 0);
		Intent course = next(detail);
		assertEquals(DCResultatDetailCourseActivity.class.getName(), course.getComponent().getClassName());
		assertEquals("401", course.getStringExtra("number"));
		assertEquals("Corrida de Noël", course.getStringExtra("evenement"));

		tap(races, 1);
		Intent pdf = next(detail);
		assertEquals(PDF, pdf.getStringExtra("url"));
		DCResultatDetailPdf viewer = start(DCResultatDetailPdf.class, pdf);
		assertEquals(PDF, shadowOf((WebView) viewer.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletOpensRacesResultsAndPdfInTheDetailPane() throws Exception {
		DCMainActivity main = main();
		tap(results(main), 1);
		assertTrue(pane(main, R.id.detail) instanceof DCResultatDetailFragment);
		ListView races = (ListView) main.findViewById(R.id.detail).findViewById(R.id.list);
		assertEquals(Arrays.asList("Corrida 8 km", "Course des enfants"), rows(races, R.id.titre));
		tap(races, 1);
		assertTrue(pane(main, R.id.detail) instanceof DCResultatDetailPdfFragment);
		assertEquals(PDF, pane(main, R.id.detail).getArguments().getString("url"));
		// Going back queues a fragment change on the main looper. Idling runs it, so the race list
		// is back before row 0 is tapped.
		main.backLineSelected();
		shadowOf(Looper.getMainLooper()).idle();
		tap(races, 0);
		assertTrue(pane(main, R.id.detail) instanceof DCResultatDetailCourseFragment);
	}

	@Test
	public void phoneRaceResultsPageSearchAndRunner() throws Exception {
		final DCResultatDetailCourseActivity race = race("401");
		ListView list = race.getListView();
		List<String> ranks = rows(list, R.id.classement);
		assertEquals(100, ranks.size());
		assertEquals("1", ranks.get(0));
		assertEquals("100", ranks.get(99));
		// The title is polled rather than asserted at once, since it may show the total of 130
		// only after the rows are in.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return race.getTitle().toString().equals("Résultats (total : 130)");
			}
		});
		// The second page starts at rank 101 and holds the remaining 130 − 100 = 30 rows, so index
		// 29 is rank 130.
		press(list, race.findViewById(R.id.buttonNext));
		ranks = rows(list, R.id.classement);
		assertEquals(Arrays.asList("101", "130"), Arrays.asList(ranks.get(0), ranks.get(29)));

		search(list, "martin");
		assertEquals(Arrays.asList("MARTIN Jean", "MARTIN Marc", "MARTIN Marie", "MARTIN Marie"),
				rows(list, R.id.name));
		tap(list, 1);
		Intent runner = next(race);
		DCResultatCoureurActivity coureur = start(DCResultatCoureurActivity.class, runner);
		assertEquals("MARTIN Marc", ((TextView) coureur.findViewById(R.id.name)).getText().toString());
		assertEquals("Arrivé 41 sur 130", ((TextView) coureur.findViewById(R.id.arrive)).getText().toString());
		assertEquals("13 sur 51 en catégorie SEH",
				((TextView) coureur.findViewById(R.id.categorie)).getText().toString());

		// Picks the share item as the options menu would. The share is wrapped in a chooser, so
		// its text sits in the inner intent under EXTRA_INTENT.
		coureur.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.share));
		Intent share = next(coureur);
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals("J'ai terminé 41 sur la course Corrida 8 km avec un temps de 00:30:21",
				((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletRaceResultsShowARunnerInADialogToShare() throws Exception {
		DCMainActivity main = main();
		ListView list = tabletRace(main);
		assertEquals(100, rows(list, R.id.classement).size());
		search(list, "bernard");
		tap(list, 0);
		// On a tablet a runner opens in a dialog rather than an activity. Its icon starts the
		// share from the main activity, with the event name as subject.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("BERNARD Chloé", ((TextView) dialog.findViewById(R.id.name)).getText().toString());
		dialog.findViewById(R.id.icon).performClick();
		Intent share = (Intent) next(main).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Corrida de Noël", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("J'ai terminé 2 sur la course Corrida 8 km avec un temps de 00:24:29",
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** The tablet's results of race 401, once its first page shows. */
	private static ListView tabletRace(DCMainActivity main) throws Exception {
		// Calls the handler the race list would call on a tap, then idles the looper so the
		// ranking fragment exists before its list is looked up by the framework id
		// android.R.id.list.
		main.resultatDetailLineSelected("401", "Corrida 8 km", "Corrida de Noël");
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) main.findViewById(android.R.id.list);
		rows(list, R.id.classement);
		return list;
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletRaceResultsTellABadRowAndKeepTheRowsBeforeIt() throws Exception {
		// Row 1 has only GENERAL, so reading it must raise a JSONException. Rank 1 from row 0 must
		// still show, and the alert must name the exception class.
		answer("{\"0\":" + String.format(ROW, "1") + ",\"1\":{\"GENERAL\":\"2\"}}");
		// Clears the dialog Robolectric last recorded, so alertMessage can only see one raised in
		// this test.
		ShadowDialog.reset();
		assertEquals(Arrays.asList("1"), rows(tabletRace(main()), R.id.classement));
		assertEquals("JSONException", alertMessage());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletRowsShownStayTheOnesTappedWhenASearchFails() throws Exception {
		DCMainActivity main = main();
		ListView list = tabletRace(main);
		// The test expects this answer, whose rank is "x", to make the search fail. Its row is
		// named N P, so a dialog naming MARTIN Jean proves that the earlier page's rows still back
		// the taps.
		answer("{\"0\":" + String.format(ROW, "x") + "}");
		enter((EditText) ((android.view.View) list.getParent()).findViewById(R.id.search), "martin");
		settle();
		tap(list, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("MARTIN Jean", ((TextView) dialog.findViewById(R.id.name)).getText().toString());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletNameSearchIsSentEncoded() throws Exception {
		DCMainActivity main = main();
		ListView list = tabletRace(main);
		answer("{}");
		enter((EditText) ((android.view.View) list.getParent()).findViewById(R.id.search), "Le Roux");
		settle();
		// Form encoding turns the space into +, which the server's URLDecoder turns back into a
		// space.
		assertEquals("/classement?NUM_COURSE=401&SEARCH_NOM=Le+Roux", requests.get(0));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void pdfLoadingDialogGoesWithItsScreen() throws Exception {
		// After the PDF activity is destroyed, its loading dialog must no longer show. The tablet
		// part checks the same when popBackStackImmediate removes the PDF fragment.
		Robolectric.buildActivity(DCResultatDetailPdf.class, new Intent().putExtra("url", PDF))
				.setup().pause().stop().destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		DCMainActivity main = main();
		main.resultatPdfLineSelected(PDF);
		shadowOf(Looper.getMainLooper()).idle();
		main.getSupportFragmentManager().popBackStackImmediate();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void pagingStopsAtTheFirstPageAndAtTheTotal() throws Exception {
		final DCResultatDetailCourseActivity race = race("401");
		ListView list = race.getListView();
		rows(list, R.id.classement);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return race.nbResultat == 130;
			}
		});
		// Back on the first page must leave pos at 0, not −100.
		race.findViewById(R.id.buttonBack).performClick();
		settle();
		assertEquals(0, race.pos);
		// The first next moves pos to 100. A second would reach 200, past the 130 total, so pos
		// must stay 100 and the page still start at rank 101.
		press(list, race.findViewById(R.id.buttonNext));
		race.findViewById(R.id.buttonNext).performClick();
		settle();
		assertEquals(100, race.pos);
		assertEquals("101", rows(list, R.id.classement).get(0));
	}

	@Test
	public void aNumberSearchesByBibAnyOtherTextByName() throws Exception {
		DCResultatDetailCourseActivity race = race("401");
		ListView list = race.getListView();
		rows(list, R.id.classement);
		// The bib 332 must give only MARTIN Jean. Other text is searched as a name, here giving
		// three rows, two of them BERNARD Chloé.
		search(list, "332");
		assertEquals(Arrays.asList("MARTIN Jean"), rows(list, R.id.name));
		search(list, "Chloé");
		assertEquals(Arrays.asList("BERNARD Chloé", "MICHEL Chloé", "BERNARD Chloé"),
				rows(list, R.id.name));
	}

	@Test
	public void ranksArePaddedSoTheyComeInNumericOrder() throws Exception {
		// ROW has one closing brace, so this adds NB_RESULTAT 1000 to each row. The ranks are then
		// sent out of order.
		String row = ROW.replace("}", ",\"NB_RESULTAT\":\"1000\"}");
		answer("{\"0\":" + String.format(row, "1000") + ",\"1\":" + String.format(row, "123")
				+ ",\"2\":" + String.format(row, "7") + ",\"3\":" + String.format(row, "42") + "}");
		// As strings, "1000" < "123" < "42" < "7", the reverse of numeric order. So phone and
		// tablet only meet this list if they sort ranks as numbers.
		List<String> expected = Arrays.asList("7", "42", "123", "1000");
		assertEquals(expected, rows(race("401").getListView(), R.id.classement));

		assertEquals(expected, rows(tabletRace(main()), R.id.classement));
	}
}
