/*
 * Hosts the app's fragments in the R.id.content pane and, when the isTablet resource is true, also
 * in the R.id.detail pane, and answers every callback the fragments send up through their listener
 * interfaces. Menu choices and fragment callbacks end in one of two paths: show() replaces a
 * pane's fragment and pushes the change on the back stack, while open() starts another activity
 * with a slide animation. showDetail() picks between them by device, so a selection fills the
 * detail pane on a tablet but opens a separate screen on a phone with the same Bundle as extras.
 * The Calendrier and Resultat entries switch the indeterminate progress on, and it stays on until
 * a fragment calls dismissProgress.
 */
package com.dravoro.sportup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.dravoro.sportup.accueil.DCAccueilFragment;
import com.dravoro.sportup.actu.DCActuDetailActivity;
import com.dravoro.sportup.actu.DCActuDetailFragment;
import com.dravoro.sportup.actu.DCActuFragment;
import com.dravoro.sportup.calendrier.CalendrierDetailDTO;
import com.dravoro.sportup.calendrier.DCCalendrierCourseActivity;
import com.dravoro.sportup.calendrier.DCCalendrierCourseDetailFragment;
import com.dravoro.sportup.calendrier.DCCalendrierCourseFragment;
import com.dravoro.sportup.calendrier.DCCalendrierFragment;
import com.dravoro.sportup.calendrier.DCCalendrierOrganisateurActivity;
import com.dravoro.sportup.info.DCInfoDetailFragment;
import com.dravoro.sportup.plus.DCAboutActivity;
import com.dravoro.sportup.plus.DCPlusDetailInscrire;
import com.dravoro.sportup.plus.DCPlusDetailInscrireFragment;
import com.dravoro.sportup.plus.DCPlusDetailInscritsFragment;
import com.dravoro.sportup.plus.DCPlusDetailVerif;
import com.dravoro.sportup.plus.DCPlusDetailVerifCourseActivity;
import com.dravoro.sportup.plus.DCPlusDetailVerifFragment;
import com.dravoro.sportup.plus.DCPlusDetailVerifRechercheFragment;
import com.dravoro.sportup.resultat.DCResultatDetailActivity;
import com.dravoro.sportup.resultat.DCResultatDetailCourseFragment;
import com.dravoro.sportup.resultat.DCResultatDetailFragment;
import com.dravoro.sportup.resultat.DCResultatDetailPdfFragment;
import com.dravoro.sportup.resultat.DCResultatFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The launcher: hosts the fragments (one content pane on a phone, a list pane and a detail pane on
 * a tablet), opens each section from the menu and joins every fragment's callbacks.
 */
public class DCMainActivity extends SherlockFragmentActivity implements
		DCAccueilFragment.AccueilSelectedListener,
		DCActuFragment.ActuSelectedListener,
		DCActuDetailFragment.ActuDetailSelectedListener,
		DCCalendrierFragment.CalendrierSelectedListener,
		DCCalendrierCourseFragment.CalendrierCourseSelectedListener,
		DCCalendrierCourseDetailFragment.CalendrierCourseDetailSelectedListener,
		DCInfoDetailFragment.InfoDetailSelectedListener,
		DCPlusDetailInscrireFragment.InscrireSelectedListener,
		DCPlusDetailInscritsFragment.InscritsSelectedListener,
		DCPlusDetailVerifFragment.VerifSelectedListener,
		DCPlusDetailVerifRechercheFragment.RechercheDetailSelectedListener,
		DCResultatFragment.ResultatSelectedListener,
		DCResultatDetailFragment.ResultatDetailSelectedListener,
		DCResultatDetailCourseFragment.ResultatDetailCourseSelectedListener {

	/**
	 * Window features must be requested before setContentView, so the progress feature comes
	 * first; the content layout decides whether a detail pane exists at all.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.main);
		// Starts hidden; only the Calendrier and Resultat menu entries turn it on and only
		// dismissProgress turns it off.
		setSupportProgressBarIndeterminateVisibility(false);
		// On recreation the fragment manager restores the fragments it already had, so adding the
		// home fragment again would stack a second copy in R.id.content.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.content, new DCAccueilFragment()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every handled entry returns true; unknown ids fall through to the superclass.
		switch (item.getItemId()) {
		case R.id.menu_actu:
			show(R.id.content, new DCActuFragment(), null);
			break;
		case R.id.menu_calendrier:
			// Shown before the list fragment loads; the fragment is expected to end it through
			// dismissProgress, which also sets the title.
			setSupportProgressBarIndeterminateVisibility(true);
			show(R.id.content, new DCCalendrierFragment(), null);
			break;
		case R.id.menu_resultat:
			setSupportProgressBarIndeterminateVisibility(true);
			show(R.id.content, new DCResultatFragment(), null);
			break;
		case R.id.menu_inscrire:
			// Registration stays inside the main screen on a tablet but is its own activity on a
			// phone.
			if (isTablet()) {
				show(R.id.content, new DCPlusDetailInscrireFragment(), null);
			} else {
				open(new Intent(this, DCPlusDetailInscrire.class));
			}
			break;
		case R.id.menu_inscrits:
			show(R.id.content, new DCPlusDetailVerifFragment(), null);
			break;
		case R.id.menu_inscrits_course:
			open(new Intent(this, DCPlusDetailVerif.class));
			break;
		case R.id.menu_info:
			// On a tablet, info goes to the detail pane and leaves the content pane as it was; on
			// a phone it replaces the content, so Back pops it like any other section.
			show(detailPane(), new DCInfoDetailFragment(), null);
			break;
		case R.id.menu_about:
			open(new Intent(this, DCAboutActivity.class));
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Puts the fragment, with its arguments, in a pane; Back returns to what was shown before.
	 */
	private void show(int pane, Fragment fragment, Bundle args) {
		// Arguments must be set while the fragment is still fresh, before the transaction adds it;
		// every caller passes a newly built fragment, and a null Bundle simply means no arguments.
		fragment.setArguments(args);
		// addToBackStack(null) lets both the Back key and backLineSelected undo this one
		// replacement.
		getSupportFragmentManager().beginTransaction().replace(pane, fragment)
				.addToBackStack(null).commit();
	}

	/**
	 * On a tablet the fragment goes to the detail pane; on a phone the activity opens with the
	 * same values as extras.
	 */
	private void showDetail(Fragment fragment, Class<?> activity, Bundle args) {
		if (isTablet()) {
			show(R.id.detail, fragment, args);
		} else {
			// putExtras copies each key of args, so the phone activity reads the same keys that
			// the fragment would read from its arguments.
			open(new Intent(this, activity).putExtras(args));
		}
	}

	/**
	 * Panes for follow-up screens: the detail pane on a tablet, otherwise the single content pane,
	 * replacing the list.
	 */
	private int detailPane() {
		return isTablet() ? R.id.detail : R.id.content;
	}

	private void open(Intent intent) {
		startActivity(intent);
		overridePendingTransition(R.anim.slide_left, R.anim.slide_off);
	}

	private void view(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * One argument layout, keyed by DCCalendrierCourseFragment's constants, is reused for calendar
	 * events, results and the phone registrants screen; the list goes in as Serializable, which
	 * ArrayList and HashMap satisfy.
	 */
	private static Bundle eventArgs(String num, String evenement,
			ArrayList<HashMap<String, String>> list) {
		Bundle args = new Bundle();
		args.putString(DCCalendrierCourseFragment.ARG_NUMBER, num);
		args.putString(DCCalendrierCourseFragment.ARG_EVENEMENT, evenement);
		args.putSerializable(DCCalendrierCourseFragment.ARG_LIST, list);
		return args;
	}

	@Override
	public void menuLineSelected() {
		openOptionsMenu();
	}

	@Override
	public boolean isTablet() {
		// Comes from a boolean resource, so resource qualifiers decide the layout (the tests use
		// sw600dp); fragments call it through their listener interfaces too.
		return getResources().getBoolean(R.bool.isTablet);
	}

	@Override
	public void actuLineSelected(String num) {
		Bundle args = new Bundle();
		args.putString(DCActuDetailFragment.ARG_NUMBER, num);
		showDetail(new DCActuDetailFragment(), DCActuDetailActivity.class, args);
	}

	@Override
	public void calendrierLineSelected(String num, String evenement,
			ArrayList<HashMap<String, String>> list) {
		showDetail(new DCCalendrierCourseFragment(), DCCalendrierCourseActivity.class,
				eventArgs(num, evenement, list));
	}

	@Override
	public void calendrierCourseSelected(String numCourse, String course) {
		Bundle args = new Bundle();
		args.putString(DCCalendrierCourseDetailFragment.ARG_NUM_COURSE, numCourse);
		args.putString(DCCalendrierCourseDetailFragment.ARG_COURSE, course);
		// Uses show() and not showDetail(), so a phone stays in this activity and the race detail
		// replaces the content pane.
		show(detailPane(), new DCCalendrierCourseDetailFragment(), args);
	}

	@Override
	public void calendrierCourseDetailSelected(CalendrierDetailDTO detail) {
		// The extra key must match the one DCCalendrierOrganisateurActivity reads.
		open(new Intent(this, DCCalendrierOrganisateurActivity.class).putExtra(
				"CalendrierDetailDTO", detail));
	}

	@Override
	public void dismissProgress(String text) {
		setSupportProgressBarIndeterminateVisibility(false);
		setTitle(text);
	}

	@Override
	public void resultatLineSelected(String num, String evenement,
			ArrayList<HashMap<String, String>> list) {
		showDetail(new DCResultatDetailFragment(), DCResultatDetailActivity.class,
				eventArgs(num, evenement, list));
	}

	@Override
	public void resultatDetailLineSelected(String numCourse, String course,
			String evenement) {
		Bundle args = new Bundle();
		args.putString(DCResultatDetailCourseFragment.ARG_NUMBER, numCourse);
		args.putString(DCResultatDetailCourseFragment.ARG_COURSE, course);
		args.putString(DCResultatDetailCourseFragment.ARG_EVENEMENT, evenement);
		show(detailPane(), new DCResultatDetailCourseFragment(), args);
	}

	@Override
	public void resultatPdfLineSelected(String url) {
		Bundle args = new Bundle();
		args.putString(DCResultatDetailPdfFragment.ARG_URL, url);
		show(detailPane(), new DCResultatDetailPdfFragment(), args);
	}

	@Override
	public void inscrireLineSelected(String url) {
		view(url);
	}

	@Override
	public void verifLineSelected(String num, String evenement,
			ArrayList<HashMap<String, String>> list) {
		// On a tablet only the event's registration address is passed: the first map whose NUM_EVT
		// equals num gives its BI as ARG_URL, e.g. num "3" and a map {NUM_EVT:"3", BI:x} give
		// ARG_URL x; with no match ARG_URL stays unset.
		if (isTablet()) {
			Bundle args = new Bundle();
			args.putString(DCPlusDetailInscritsFragment.ARG_NUM, num);
			for (HashMap<String, String> course : list) {
				if (course.get("NUM_EVT").equals(num)) {
					args.putString(DCPlusDetailInscritsFragment.ARG_URL, course.get("BI"));
					break;
				}
			}
			show(R.id.detail, new DCPlusDetailInscritsFragment(), args);
		} else {
			// A phone gets the whole event list, under the same keys that calendrierLineSelected
			// uses.
			open(new Intent(this, DCPlusDetailVerifCourseActivity.class).putExtras(
					eventArgs(num, evenement, list)));
		}
	}

	@Override
	public void inscritsLineSelected(String type, String url, String number) {
		// The type "INSCRIRE" hands the address to another app; any other type opens the
		// registrants search for number in this activity.
		if (type.equals("INSCRIRE")) {
			view(url);
		} else {
			Bundle args = new Bundle();
			args.putString(DCPlusDetailVerifRechercheFragment.ARG_NUMBER, number);
			show(detailPane(), new DCPlusDetailVerifRechercheFragment(), args);
		}
	}

	@Override
	public void backLineSelected() {
		// Pops the last show() transaction; popBackStack is asynchronous, so the pane changes once
		// the fragment manager runs the pop.
		getSupportFragmentManager().popBackStack();
	}
}
