/*
 * Shows the detail of one race. onCreate puts up a loading dialog and starts a background task
 * that fetches a JSON document for the race number passed in the launching intent and copies its
 * fields into one shared CalendrierDetailDTO. Back on the UI thread, the code fills the event and
 * race titles and an HTML block with the distance and infos, and wires a button that opens the
 * organiser screen with that same DTO. The DTO is written only by the background task and read
 * only after the task completes, so the task's completion orders the two. Leaving by back or by
 * the up arrow returns RESULT_OK with a boolean flag set to true.
 */
package com.dravoro.sportup.calendrier;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.dravoro.sportup.JSONParser;
import com.dravoro.sportup.R;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity affichant le détail d'une course
 * 
 */
public class DCCalendrierCourseDetailActivity extends
		SherlockActivity {

	/**
	 * Filled in place by loadDetailCourse on the worker thread, then read by downloaderFinished
	 * and the organiser button after the task completes. It is created up front, so a failed fetch
	 * still leaves an object to display, with the fields loadDetailCourse never set.
	 */
	private CalendrierDetailDTO mCalendrierDetailDTO = new CalendrierDetailDTO();
	/**
	 * Same key that loadDetailCourse reads from the launching intent, and the value there must be
	 * a String because it is cast to one.
	 */
	public static final String ARG_NUM_COURSE = "num_course";
	public static final String ARG_COURSE = "course";

	private DownloaderAsyncTask task;
	private ProgressDialog mProgressDialog;

	/**
	 * Keys read from each nested JSON object in the response. AFFICHE may be missing; if any other
	 * key is absent, reading of the response stops at that key.
	 */
	private static final String TAG_AFFICHE = "AFFICHE";
	private static final String TAG_BI = "BI";
	private static final String TAG_COURSE = "COURSE";
	private static final String TAG_DATE = "DATE";
	private static final String TAG_DEP = "DEP";
	private static final String TAG_DISTANCE = "DISTANCE";
	private static final String TAG_EVENEMENT = "EVENEMENT";
	private static final String TAG_INFOS = "INFOS";
	private static final String TAG_INSC = "INSC";
	private static final String TAG_LIEU = "LIEU";
	private static final String TAG_NUM_COURSE = "NUM_COURSE";
	private static final String TAG_ORG_ADR1 = "ORG_ADR1";
	private static final String TAG_ORG_ADR2 = "ORG_ADR2";
	private static final String TAG_ORG_CLUB = "ORG_CLUB";
	private static final String TAG_ORG_CP = "ORG_CP";
	private static final String TAG_ORG_EMAIL = "ORG_EMAIL";
	private static final String TAG_ORG_FAX = "ORG_FAX";
	private static final String TAG_ORG_NET = "ORG_NET";
	private static final String TAG_ORG_NOM = "ORG_NOM";
	private static final String TAG_ORG_TEL = "ORG_TEL";
	private static final String TAG_ORG_VILLE = "ORG_VILLE";

	/**
	 * Dés la création de la Activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.course_detail);
		setTitle("Evénément");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		/* boite de chargement progrssDialog */
		mProgressDialog = new ProgressDialog(DCCalendrierCourseDetailActivity.this);
		mProgressDialog.setMessage(getString(R.string.loading));
		mProgressDialog.setInverseBackgroundForced(true);
		// The dialog stays up until onPostExecute either dismisses it on error or calls
		// downloaderFinished, which dismisses it.
		mProgressDialog.show();
		task = new DownloaderAsyncTask();
		task.execute();
	}

	/**
	 * a la selection d'un element dans le menu d'options
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean reussi = false;
		switch (item.getItemId()) {
		// The up arrow goes through onBackPressed, so it returns the same result and plays the
		// same animation as the hardware back key.
		case android.R.id.home:
			onBackPressed();
			reussi = true;
			break;
		default:
			reussi = super.onOptionsItemSelected(item);
			break;
		}
		return reussi;
	}

	/**
	 * quand on appuis sur bouton retour physique
	 */
	@Override
	public void onBackPressed() {
		Intent resultat = new Intent();
		// The key is a string resource, so the caller must look it up with the same resource; the
		// value is true on every exit through this method.
		resultat.putExtra(getString(R.string.value_ads), true);
		setResult(RESULT_OK, resultat);
		finish();
		// applique animation
		overridePendingTransition(R.anim.slide_off, R.anim.slide_right);
	}

	/**
	 * AsyncTask appele lorsque la tache asynchrone est terminee
	 */
	private void downloaderFinished() {
		mProgressDialog.dismiss();
		TextView evenement = (TextView) findViewById(R.id.evenement);
		evenement.setText(mCalendrierDetailDTO.getEvenement());
		TextView course = (TextView) findViewById(R.id.course);
		course.setText(mCalendrierDetailDTO.getCourse());
		// For example, distance "10" and infos "Départ 9h" give "Distance : 10 Km<br><br>Départ
		// 9h"; infos is inserted as raw HTML.
		String infosFinal = "Distance : " + mCalendrierDetailDTO.getDistance() + " Km<br><br>" + mCalendrierDetailDTO.getInfos();
		WebView infos = (WebView) findViewById(R.id.infos);
		infos.loadData(infosFinal, "text/html; charset=UTF-8", null);
		Button organisateur = (Button) findViewById(R.id.buttonOrganisateur);
		organisateur.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// affiche les informations de l'organisateur
				Intent intent = new Intent(DCCalendrierCourseDetailActivity.this, DCCalendrierOrganisateurActivity.class);
				// The whole fetched DTO is passed as an extra, so the organiser screen receives
				// the data itself rather than the race number.
				intent.putExtra("CalendrierDetailDTO", mCalendrierDetailDTO);
				startActivity(intent);

				// applique animation
				overridePendingTransition(R.anim.slide_left, R.anim.slide_off);
			}
		});
	}

	/**
	 * ASyncTask, traitement Async
	 * 
	 */
	private class DownloaderAsyncTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Set only when an exception escapes loadDetailCourse. Failures that method catches itself
		 * show their own dialog and leave this null, so onPostExecute then still calls
		 * downloaderFinished.
		 */
		private String error = null;

		/**
		 * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
		 */
		protected Void doInBackground(Void... params) {
			try {
				// remplir calendrierDetail
				loadDetailCourse();
			} catch (Exception e) {
				error = e.getMessage();
			}
			return null;
		}

		/**
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (error != null) {
				mProgressDialog.dismiss();
				// A fixed generic message is shown; the text held in error is not displayed.
				afficheMsgErr(getString(R.string.Impossible));
			} else {
				downloaderFinished();
			}
		}
	}

	/**
	 * affiche un Dialog d'erreur
	 * 
	 * @param msg
	 */
	private void afficheMsgErr(final String msg) {
		// Also called from the download thread: the dialog is shown on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(DCCalendrierCourseDetailActivity.this).setTitle("Erreur").setMessage(msg).setNeutralButton("Fermer", null).show();
			}
		});
	}

	/**
	 * appel JSON et récupère les info pour l'objet CalendrierDetail
	 */
	private void loadDetailCourse() {
		// creation de l'objet JSON
		JSONParser jParser = new JSONParser();
		// Stays null if any step of the fetch throws; each catch below shows its own dialog, and
		// the parsing block is then skipped.
		JSONObject json = null;
		try {
			// recupere le lien et complete avec le numero de la course
			String link = getString(R.string.CALENDRIERDETAIL) + (String) getIntent().getSerializableExtra("num_course");
			// lien du fichier JSON
			json = jParser.getJSONFromUrl(link);
		} catch (JSONException e) {
			afficheMsgErr("JSONException");
		} catch (UnsupportedEncodingException e) {
			afficheMsgErr("UnsupportedEncodingException");
		} catch (ClientProtocolException e) {
			afficheMsgErr("ClientProtocolException");
		} catch (IOException e) {
			afficheMsgErr(getString(R.string.Impossible));
		} catch (Exception e) {
			afficheMsgErr(getString(R.string.Impossible));
		}

		if (json != null) {
			try {
				// retourne un iterator sur les elements du json
				Iterator<?> keys = json.keys();
				// recupere les donnees
				while (keys.hasNext()) {
					// Each nested object overwrites every field of the one shared DTO, so when
					// there are several, the one the iterator yields last supplies the data; the
					// key names themselves are not used.
					String key = (String) keys.next();
					if (json.get(key) instanceof JSONObject) {
						JSONObject obj = json.getJSONObject(key);
						// seuls les objets JSON sont lus comme CalendrierDetail
						try {
							mCalendrierDetailDTO.setAffiche(obj.getString(TAG_AFFICHE));
						} catch (JSONException e) {
							// si affiche n'existe pas
							mCalendrierDetailDTO.setAffiche("");
						}
						// From here, a missing key throws JSONException to the outer catch, which
						// ends the loop and leaves the DTO partly filled. For example, if DISTANCE
						// is missing, AFFICHE through DEP are set and the later fields are not.
						mCalendrierDetailDTO.setBi(obj.getString(TAG_BI));
						mCalendrierDetailDTO.setCourse(obj.getString(TAG_COURSE));
						mCalendrierDetailDTO.setDate(obj.getString(TAG_DATE));
						mCalendrierDetailDTO.setDep(obj.getString(TAG_DEP));
						mCalendrierDetailDTO.setDistance(obj.getString(TAG_DISTANCE));
						mCalendrierDetailDTO.setEvenement(obj.getString(TAG_EVENEMENT));
						mCalendrierDetailDTO.setInfos(obj.getString(TAG_INFOS));
						// Exact, case-sensitive match: "OUI" gives true, while "oui", "NON" or any
						// other value gives false.
						if (obj.getString(TAG_INSC).equals("OUI")) {
							mCalendrierDetailDTO.setInscription(true);
						} else {
							mCalendrierDetailDTO.setInscription(false);
						}
						mCalendrierDetailDTO.setLieu(obj.getString(TAG_LIEU));
						mCalendrierDetailDTO.setNum_course(obj.getString(TAG_NUM_COURSE));
						mCalendrierDetailDTO.setOrg_adr1(obj.getString(TAG_ORG_ADR1));
						mCalendrierDetailDTO.setOrg_adr2(obj.getString(TAG_ORG_ADR2));
						mCalendrierDetailDTO.setOrg_club(obj.getString(TAG_ORG_CLUB));
						mCalendrierDetailDTO.setOrg_cp(obj.getString(TAG_ORG_CP));
						mCalendrierDetailDTO.setOrg_email(obj.getString(TAG_ORG_EMAIL));
						mCalendrierDetailDTO.setOrg_fax(obj.getString(TAG_ORG_FAX));
						mCalendrierDetailDTO.setOrg_net(obj.getString(TAG_ORG_NET));
						mCalendrierDetailDTO.setOrg_Nom(obj.getString(TAG_ORG_NOM));
						mCalendrierDetailDTO.setOrg_tel(obj.getString(TAG_ORG_TEL));
						mCalendrierDetailDTO.setOrg_ville(obj.getString(TAG_ORG_VILLE));
					}
				}
			} catch (JSONException e) {
				// Reported here rather than thrown, so the task's error stays null and the partly
				// filled DTO is still displayed.
				afficheMsgErr("JSONException");
			}
		}
	}
}
