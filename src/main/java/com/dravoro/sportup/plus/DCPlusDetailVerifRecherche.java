/*
 * Searches the entrants of one race by name and lists them. The race number and title arrive as
 * intent extras. Pressing Enter in the search box builds a URL from the number and the URL-encoded
 * text, then downloads the JSON on a background task. Each object found becomes a map with file
 * number, birth date, city and "nom prenom". The results are sorted by that name and shown in the
 * list. Back and the home button both finish with RESULT_OK, a boolean extra and a slide
 * animation.
 */
package com.dravoro.sportup.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;

import com.dravoro.sportup.JSONParser;
import com.dravoro.sportup.R;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class DCPlusDetailVerifRecherche extends SherlockListActivity {

	private static final String TAG_DOSSIER = "DOSSIER";
	private static final String TAG_NAISSANCE = "NAISSANCE";
	private static final String TAG_NOM = "NOM";
	private static final String TAG_PRENOM = "PRENOM";
	private static final String TAG_VILLE = "VILLE";
	public static final String ARG_NUMBER = "number";
	public static final String ARG_COURSE = "course";
	ArrayList<HashMap<String, String>> listItem;
	/**
	 * Replaced in onCreate by the ARG_NUMBER extra, which is appended to the search URL without
	 * encoding.
	 */
	String mCurrentNum = new String();
	private ProgressDialog progressDialog;
	private EditText search;
	protected ImageButton button;
	/**
	 * Stays null until the first Enter; since downloads start only from the key listener,
	 * loadInscrits never runs before it is set.
	 */
	private String modeSearch = null;
	private DownloaderAsyncTask task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both extras are read with getSerializableExtra and cast to String, so the caller must
		// put String values.
		mCurrentNum = (String) getIntent().getSerializableExtra(ARG_NUMBER);
		setContentView(R.layout.plus_detail_verif_view);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setTitle((String) getIntent().getSerializableExtra(ARG_COURSE));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		search = (EditText) this.findViewById(R.id.search);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// The search icon is rescaled to 30x30 pixels, a raw pixel size, and placed at the left of
		// the text field.
		Drawable dr = getResources().getDrawable(R.drawable.ic_action_search);
		Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
		Drawable d = new BitmapDrawable(getResources(),
				Bitmap.createScaledBitmap(bitmap, 30, 30, true));
		search.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);

		search.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Only the key-down of Enter starts a search; the matching key-up, like every
				// other key, returns false and is left to the EditText.
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
					// The text is taken as typed, including spaces; it is encoded later, when the
					// URL is built.
					modeSearch = search.getText().toString();
					// A fresh list per search keeps results from piling up across searches, and
					// the search still running is dropped.
					if (task != null)
						task.cancel(false);
					listItem = new ArrayList<HashMap<String, String>>();
					progressDialog.show();
					task = new DownloaderAsyncTask();
					task.execute();
					handled = true;
				}
				return handled;
			}
		});

		// Created after the listener is set, which is fine because the listener first runs on a
		// key press, after onCreate returns.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.setInverseBackgroundForced(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Interrupts any running download when the screen ends.
		if (task != null)
			task.cancel(true);
		progressDialog.dismiss();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// The extra is keyed by the string resource value_ads and set to true; the caller reads it
		// from the result.
		Intent result = new Intent();
		result.putExtra(getString(R.string.value_ads), true);
		setResult(Activity.RESULT_OK, result);
		this.finish();
		// Must follow finish() so the slide animation replaces the default exit transition.
		overridePendingTransition(R.anim.slide_off, R.anim.slide_right);
	}

	private void downloaderFinished() {

		// TAG_NOM holds "nom prenom", so entrants sort by surname, then first name. The order is
		// String.compareTo, which is case-sensitive: "Zed" comes before "abc".
		Collections.sort(listItem, new Comparator<HashMap<String, String>>() {
			public int compare(HashMap<String, String> e1,
					HashMap<String, String> e2) {
				return e1.get(TAG_NOM).compareTo(e2.get(TAG_NOM));
			}
		});

		// Each row shows the full name, file number, birth date and city.
		SimpleAdapter sAdap = new SimpleAdapter(this, listItem,
				R.layout.list_item_verif, new String[] { TAG_NOM,
						TAG_DOSSIER, TAG_NAISSANCE, TAG_VILLE }, new int[] {
						R.id.nom, R.id.dossier, R.id.naissance,
						R.id.ville });

		setListAdapter(sAdap);
	}

	/**
	 * A new instance is made for each search; onDestroy cancels the latest, and onPostExecute is
	 * then skipped.
	 */
	private class DownloaderAsyncTask extends AsyncTask<Void, Void, Void> {
		private String error = null;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				loadInscrits();
			} catch (Exception e) {
				// loadInscrits handles its own network and JSON errors with dialogs, so error is
				// set only by exceptions it lets escape.
				error = e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// An escaped error shows the "no result" text; otherwise the list is bound, even when
			// it is empty.
			if (error != null) {
				new AlertDialog.Builder(DCPlusDetailVerifRecherche.this)
						.setMessage(getString(R.string.Aucun))
						.setNeutralButton("Fermer", null).show();
			} else {
				downloaderFinished();
			}
		}

	}

	private void afficheMsgErr(final String msg) {
		// Also called from the download thread: the dialog is shown on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(DCPlusDetailVerifRecherche.this)
						.setTitle("Erreur").setMessage(msg)
						.setNeutralButton("Fermer", null).show();
			}
		});
	}

	private void loadInscrits() {
		// The list of the search that started this download.
		ArrayList<HashMap<String, String>> items = listItem;
		JSONParser jParser = new JSONParser();
		JSONObject json = null;

		try {
			// The name is URL-encoded as UTF-8, so "de la" is sent as "de+la"; the race number
			// goes in unencoded, just before "&SEARCH_NOM=".
			String url = getString(R.string.INSCRIPTIONSEARCH)
					+ mCurrentNum + "&SEARCH_NOM="
					+ URLEncoder.encode(modeSearch, "UTF-8");
			// Getting JSON from URL
			json = jParser.getJSONFromUrl(url);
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
		// A failed request leaves json null, so nothing is added, and the list is bound empty
		// after the error dialog.
		if (json != null) {
			// looping through all items
			try {
				@SuppressWarnings("rawtypes")
				Iterator keys = json.keys();

				while (keys.hasNext()) {
					// loop to get the dynamic key
					String currentDynamicKey = (String) keys.next();

					// Check if the next one is array or Object
					if (json.get(currentDynamicKey) instanceof JSONObject) {
						JSONObject item = json
								.getJSONObject(currentDynamicKey);

						// Storing each json item in variable
						String dossier = item.getString(TAG_DOSSIER);
						String naissance = item.getString(TAG_NAISSANCE);
						String ville = item.getString(TAG_VILLE);
						String nom = item.getString(TAG_NOM);
						String prenom = item.getString(TAG_PRENOM);
						// Surname and first name are joined with one space, for example "X" and
						// "Y" give "X Y", and the result is used for display and sorting.
						nom += " " + prenom;
						Log.i("MESSAGE NOM : ", nom);
						// creating new HashMap
						HashMap<String, String> map = new HashMap<String, String>();

						// adding each child node to HashMap key => value
						map.put(TAG_DOSSIER, dossier);
						map.put(TAG_NAISSANCE, naissance);
						map.put(TAG_VILLE, ville);
						map.put(TAG_NOM, nom);

						// adding HashList to ArrayList
						items.add(map);
					}
				}

			} catch (JSONException e) {
				// A missing key stops the loop; entrants already added stay in the list and are
				// still shown.
				afficheMsgErr("JSONException");
			}
		}
	}
}
