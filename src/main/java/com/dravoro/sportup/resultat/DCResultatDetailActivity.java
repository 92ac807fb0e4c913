/*
 * Lists the races of one event from a list of maps passed in the Intent, with no download.
 * onCreate keeps the maps whose NUM_EVT equals the event number. downloaderFinished then sorts
 * them by race title, binds them to the ListView and wires up clicks. A click opens the race
 * detail screen when the map's FICHIER value is empty, or a PDF screen given a viewer URL for that
 * file otherwise. Back and the home arrow both finish with RESULT_OK and a slide transition.
 */
package com.dravoro.sportup.resultat;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dravoro.sportup.R;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class DCResultatDetailActivity extends SherlockActivity {
	public static final String ARG_NUMBER = "number";
	private static final String TAG_NUM_EVT = "NUM_EVT";
	private static final String TAG_NUM_COURSE = "NUM_COURSE";
	private static final String TAG_PDF = "FICHIER";
	private static final String TAG_TITRE = "COURSE";
	public static final String ARG_EVENEMENT = "evenement";
	public static final String ARG_LIST = "list";

	// Variable de la précédente activity
	String mCurrentNum = new String();
	/**
	 * Replaced in onCreate by the Intent's list; the code calls methods on each map's NUM_EVT,
	 * COURSE and FICHIER values, so each map must hold them.
	 */
	ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();

	private ListView listView;

	private ProgressDialog progressDialog; // Pop-up de chargement

	// Stocke le tableau ListItem
	ArrayList<HashMap<String, String>> newItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The event number, matched against NUM_EVT with String.equals, so "7" and "07" do not
		// match.
		mCurrentNum = (String) getIntent().getSerializableExtra(ARG_NUMBER);
		mList = (ArrayList<HashMap<String, String>>) getIntent()
				.getSerializableExtra(ARG_LIST);
		// Bloque l'orientation de l'écran
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.plus_detail_list);
		setTitle((String) getIntent().getSerializableExtra(ARG_EVENEMENT));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		listView = (ListView) findViewById(R.id.list);

		// On instancie la pop-in de chargement
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.setInverseBackgroundForced(true);

		// On garde les courses de l'évènement courant puis on les affiche
		newItem = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < mList.size(); i++) {
			HashMap<String, String> map = mList.get(i);
			// A map without NUM_EVT makes get return null, and this line then throws.
			if (map.get(TAG_NUM_EVT).equals(mCurrentNum)) {
				newItem.add(map);
			}

		}

		// Called directly because the data is already in memory.
		downloaderFinished();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// Same result contract as the other detail screens: RESULT_OK with true under the
		// R.string.value_ads key, then a slide_right transition after finish.
		intent.putExtra(getString(R.string.value_ads), true);
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(R.anim.slide_off, R.anim.slide_right); // Transition
																			// slide
	}

	// Affichage de la liste des courses
	private void downloaderFinished() {
		// String.compareTo is case-sensitive, so "Trail" sorts before "marathon" because uppercase
		// letters come first.
		Collections.sort(newItem, new Comparator<HashMap<String, String>>() {
			public int compare(HashMap<String, String> element1,
					HashMap<String, String> element2) {

				// On tri par le titre de la course
				return element1.get(TAG_TITRE).compareTo(
						element2.get(TAG_TITRE));
			}
		});

		SimpleAdapter adapter = new SimpleAdapter(this, newItem,
				R.layout.list_item_titre, new String[] { TAG_TITRE },
				new int[] { R.id.titre });

		// Each row shows only the COURSE value, in R.id.titre.
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

				// position indexes newItem, which is in the same sorted order the adapter
				// displays.
				HashMap<String, String> map = newItem.get(position);
				// An empty FICHIER means there is no result file, so the race's detail screen
				// opens instead.
				if (map.get(TAG_PDF).equals("")) {
					// activité au détail
					Intent intent = new Intent(DCResultatDetailActivity.this,
							DCResultatDetailCourseActivity.class);
					// Passes the race number under the same "number" key this activity reads,
					// along with the race title and the event name taken again from this
					// activity's Intent.
					intent.putExtra(ARG_NUMBER, map.get(TAG_NUM_COURSE));
					intent.putExtra("course", map.get(TAG_TITRE));
					intent.putExtra(
							ARG_EVENEMENT,
							(String) getIntent().getSerializableExtra(ARG_EVENEMENT));

					startActivity(intent);
					overridePendingTransition(R.anim.slide_left,
							R.anim.slide_off); // Transition
					// slide
				} else {
					// The file location is appended unchanged after the viewer's url= parameter,
					// and the whole string goes to DCResultatDetailPdf under the key "url".
					String url = "http://docs.google.com/viewer?embedded=true&url="
							+ map.get(TAG_PDF);
					Intent intent = new Intent(DCResultatDetailActivity.this,
							DCResultatDetailPdf.class);
					intent.putExtra("url", url);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_left,
							R.anim.slide_off); // Transition
					// slide
				}
			}
		});
	}
}
