package com.dravoro.sportup.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dravoro.sportup.JSONParser;
import com.dravoro.sportup.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists races from INSCRIPTIONLISTURL, newest date first; tapping one opens
 * DCPlusDetailVerifRecherche with its NUM_COURSE under the extra "number".
 */
public class DCPlusDetailVerif extends Activity {

	// JSON node names
	private static final String TAG_NUM = "NUM_COURSE";
	private static final String TAG_DATE = "DATE";
	private static final String TAG_COURSE = "COURSE";
	private static final String TAG_LIEU = "LIEU";
	private static final String TAG_DEP = "DEP";
	private static final String TAG_DP = "DP";
	private static final String TAG_SORT = "SORT";

	// Progress Dialog
	private ProgressDialog progressDialog;
	private DownloaderAsyncTask task;

	ArrayList<HashMap<String, String>> listItem;
	private ListView listView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.plus_detail_list);
		// Set the image
		ImageView iconImg = (ImageView) findViewById(R.id.icon);
		iconImg.setImageResource(R.drawable.ic_calendrier);
		// Set the title
		TextView titleTxt = (TextView) findViewById(R.id.title);
		titleTxt.setText(getString(R.string.Inscrits));
		// Force Portrait orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Associate the list view to the listView variable
		this.listView = (ListView) findViewById(R.id.list);

		// Show progress dialog
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.setInverseBackgroundForced(true);
		progressDialog.show();

		// Prepare the array list
		listItem = new ArrayList<HashMap<String, String>>();

		// Start the download of items
		task = new DownloaderAsyncTask();
		task.execute();
	}

	public void onDestroy() {
		super.onDestroy();
		// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so this load neither
		// dismisses the dialog nor fills the list: the dialog is dismissed here.
		if (task != null) {
			// Cancel the task when the activity ends
			task.cancel(true);
		}
		progressDialog.dismiss();
	}

	// To override the default animation
	public void onBackPressed() {
		// overridePendingTransition must come right after finish() to replace the exit animation.
		finish();
		overridePendingTransition(R.anim.slide_off, R.anim.slide_right);
	}

	/**
	 * Display the content on a ListView once downloaded.
	 */
	private void downloaderFinished() {
		// Sort the items by date, most recent first
		Collections.sort(listItem, new Comparator<HashMap<String, String>>() {
			public int compare(HashMap<String, String> e1,
					HashMap<String, String> e2) {
				// Plain string order of yyMMdd keys is chronological only while all years share
				// one century. The reverse below then puts the most recent first.
				return e1.get(TAG_SORT).compareTo(e2.get(TAG_SORT));
			}
		});
		Collections.reverse(listItem);

		SimpleAdapter simpleAdapter = new SimpleAdapter(this, listItem,
				R.layout.list_item_inscrits, new String[] { TAG_COURSE,
						TAG_DATE, TAG_DP }, new int[] { R.id.titre, R.id.date,
						R.id.texte });
		// Set the data to the list
		listView.setAdapter(simpleAdapter);

		// If the user clicks on a list item, open the search for that race
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {
				// The position matches listItem because the list was sorted in place before being
				// handed to the adapter.
				HashMap<String, String> map = listItem.get(position);
				Intent intent = new Intent(DCPlusDetailVerif.this,
						DCPlusDetailVerifRecherche.class);
				intent.putExtra("number", map.get(TAG_NUM));
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left, R.anim.slide_off);
			}
		});
	}

	/**
	 * Display an alert dialog with a given text
	 * 
	 * @param text
	 *            : text to display
	 */
	private void afficheMsgErr(final String text) {
		// Display an alert box, on the UI thread: this is also called from the download thread
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(DCPlusDetailVerif.this).setTitle("Erreur").setMessage(text)
						.setNeutralButton("Fermer", null).show();
			}
		});
	}

	private void loadInscriptions() {

		JSONParser jParser = new JSONParser();

		JSONObject json = null;

		try {
			String url = getString(R.string.INSCRIPTIONLISTURL);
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

		// Failures caught above leave json null, so the task finishes without an error and an
		// empty list is shown.
		if (json != null) {
			try {
				Iterator<?> it = json.keys();
				while (it.hasNext()) {

					String n = (String) it.next();
					// Keys whose value is not an object are skipped. Key order does not matter
					// because the list is sorted afterwards.
					if (json.get(n) instanceof JSONObject) {
						JSONObject item = json.getJSONObject(n);

						String lieu = item.getString(TAG_LIEU);
						String dep = item.getString(TAG_DEP);
						String dp = "(" + dep + "-" + lieu + ")";
						String num = item.getString(TAG_NUM);
						// DATE needs at least 8 characters, with day at 0-1, month at 3-4 and year
						// at 6-7. For example "05/03/14" gives the sort key "140305". A shorter
						// string throws StringIndexOutOfBoundsException, which is not caught here,
						// so doInBackground records it and no list is shown.
						String date = item.getString(TAG_DATE);
						String course = item.getString(TAG_COURSE);
						// Sort key built from the date as yyMMdd
						String sort = date.substring(6, 8).concat(
								date.substring(3, 5).concat(
										date.substring(0, 2)));

						Log.i("MESSAGE NUMERO INSCRITS : ", num);
						// Place les elements dans la hashmap
						HashMap<String, String> map = new HashMap<String, String>();
						map.put(TAG_DP, dp);
						map.put(TAG_NUM, num);
						map.put(TAG_DATE, date);
						map.put(TAG_COURSE, course);
						map.put(TAG_SORT, sort);
						// Ajoute la hashmap dans l'arraylist
						listItem.add(map);
					}
				}
			} catch (JSONException e) {
				afficheMsgErr("JSONException");
			}
		}
	}

	/**
	 * An async task used to download data on background
	 */
	private class DownloaderAsyncTask extends AsyncTask<Void, Void, Void> {

		// Error message if any
		private String error = null;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				loadInscriptions();
			}

			catch (Exception e) {
				// getMessage() may return null, in which case error stays null and whatever items
				// were added before the exception are displayed.
				error = e.getMessage();
			}
			return null;
		}

		@Override
		/**
		 * Called when the task is finished
		 */
		protected void onPostExecute(Void param) {
			super.onPostExecute(param);
			// Hide the progress dialog
			progressDialog.dismiss();
			if (error != null) {
				// Display an alert box with the problem
				afficheMsgErr(getString(R.string.Impossible));
			} else {
				// Display the downloaded list
				downloaderFinished();
			}
		}
	}
}
