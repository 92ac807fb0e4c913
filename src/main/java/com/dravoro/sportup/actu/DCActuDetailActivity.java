/*
 * Shows the detail of one news item in its own activity, using the number passed in the intent.
 * Each onStart launches a DownloaderAsyncTask: loadActus fetches the JSON for that number off the
 * UI thread and fills the title and text fields. onPostExecute then either shows an error dialog
 * or calls downloaderFinished, which puts the title in a TextView and the text, wrapped in a
 * styled HTML page, in a WebView. onStop cancels the running task and arms the ads screen, which
 * opens from the next onStart on. Back and the up button return RESULT_OK with the ads extra set
 * to true.
 */
package com.dravoro.sportup.actu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dravoro.sportup.DCAdsActivity;
import com.dravoro.sportup.JSONParser;
import com.dravoro.sportup.R;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dravoro.sportup.util.PreferencesUtils;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class DCActuDetailActivity extends SherlockFragmentActivity {

	// JSON Node names
	public static final String ARG_NUMBER = "number";
	private static final String TAG_TITRE = "TITRE";
	private static final String TAG_ACTU = "ACTU";
	private ProgressDialog progressDialog;
	private DownloaderAsyncTask task;
	private String title;
	private String text;
	private TextView titreView;
	private WebView webView;
	protected ImageButton button;
	protected ImageButton info;
	/**
	 * The news number, appended as is to the detail URL.
	 */
	String mCurrentNum = new String();
	/**
	 * True until the first onStop, so the ads screen is never launched on the first start.
	 */
	private boolean adsValue = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the news number passed from the calling activity
		Intent intentPassed = getIntent();
		// The extra must be a String; any other Serializable type makes this cast throw.
		mCurrentNum = (String) intentPassed.getSerializableExtra(ARG_NUMBER);

		setContentView(R.layout.activity_actu_detail);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setTitle(R.string.Actu_menu);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.setInverseBackgroundForced(true);
		// Shown once per creation, while a download starts on every onStart; onPostExecute
		// dismisses it each time, which has no effect once it is already gone.
		progressDialog.show();
	}

	@Override
	public void onStart() {
		super.onStart();

		// A new download runs on every start, because onStop cancels the previous one.
		task = new DownloaderAsyncTask();
		task.execute();

		// Call the ad(s) activity
		if (adsValue == false
				&& PreferencesUtils.getBoolean(this, R.string.service_key,
						false) == false
				&& PreferencesUtils.getString(this, R.string.image_key, "")
						.equals("") == false) {
			Intent adsIntent = new Intent(this, DCAdsActivity.class);
			adsIntent.putExtra("image",
					PreferencesUtils
							.getString(this, R.string.image_key, ""));
			startActivity(adsIntent);
		}
	}

	public void onStop() {
		super.onStop();
		if (task != null) {
			// cancel(true) interrupts the background thread, and a cancelled AsyncTask skips
			// onPostExecute, so neither the text nor an error dialog is shown for it.
			task.cancel(true);
		}
		adsValue = false;
	}

	@Override
	public void onBackPressed() {
		Intent intentBack = new Intent();
		// Back and up both end here, so the caller always gets RESULT_OK with value_ads set to
		// true.
		intentBack.putExtra(getString(R.string.value_ads), true);
		setResult(RESULT_OK, intentBack);
		finish();
		// Must follow finish() to take effect for this closing transition.
		overridePendingTransition(R.anim.slide_off, R.anim.slide_right);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			// The up button goes through the same path as the back key, so it returns the same
			// result and animation.
			onBackPressed();
			return true;

		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	private void downloaderFinished() {

		titreView = (TextView) findViewById(R.id.TitleActu);
		// Runs on the UI thread after the download; the view is looked up each time rather than
		// cached.
		titreView.setText(title);

		String header = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"> <html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"he\" lang=\"he\">"
				+ "<head><style type=\"text/css\" media=\"all\">"
				+ ".grostitre {color: #F97800;font-size: 18px;font-weight: bold;text-transform: uppercase;}"
				+ ".Style1 {border-left: 5px solid #00519E;color: #00519E;font-size: 18px;font-weight: bold;margin-bottom: 10px;padding-left: 10px;text-transform: uppercase;}"
				+ ".Style1 sup {font-size: 12px;text-transform: none;}"
				+ ".orange {color: #F97800;font-size: 14px;font-weight: bold;}"
				+ ".fd-orange {background-color: #F97800;color: #fff;font-size: 14px;font-weight: bold;padding:3px;text-shadow:none;}"
				+ ".gris{color: #3F3F3F;font-size: 18px;font-weight: bold;}"
				+ " </style><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />"
				+ "</head>"
				+ "<body style='font-size:14px;font-family : Helvetica;'> <div style='text-align: center;'>"
				+ "<div style='text-align: left;'>";
		String footer = "</html>";
		// The fetched HTML fragment is placed between the header, which supplies the styles and
		// opening tags, and a footer that closes only the html element.
		String resume = header + text + footer;

		webView = (WebView) findViewById(R.id.actu);
		webView.loadData(resume, "text/html; charset=UTF-8", null);
	}

	private void afficheMsgErr(final String error) {
		// Also called from the download thread: the dialog is shown on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder dlgAlert = new AlertDialog.Builder(DCActuDetailActivity.this);
				dlgAlert.setTitle("Erreur").setMessage(error)
						.setNeutralButton("Fermer", null).show();
			}
		});
	}

	private void loadActus() {

		JSONParser jParser = new JSONParser();
		JSONObject jObject = null;

		try {
			String url = getString(R.string.DETAILNEWSURL);
			// The number is appended with no separator, so the URL resource must already end where
			// the number belongs.
			url = url + mCurrentNum;
			jObject = jParser.getJSONFromUrl(url);
		} catch (JSONException e) {
			// Each failure is reported here through a dialog and then jObject stays null, so none
			// of these exceptions reaches the task's own catch.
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

		if (jObject != null) {
			try {
				for (@SuppressWarnings("unchecked")
				Iterator<String> iter = jObject.keys(); iter.hasNext();) {
					String key = iter.next();
					if (jObject.get(key) instanceof JSONObject) {
						JSONObject oneObject = jObject.getJSONObject(key);
						// Retrieve the each JSON objects variables
						title = oneObject.getString(TAG_TITRE);
						Log.i("TITRE ", title);

						text = oneObject.getString(TAG_ACTU);
						Log.i("ACTU ", text);
					}
				}
			} catch (JSONException e) {
				afficheMsgErr("JSONException");
			}
		}

	}

	private class DownloaderAsyncTask extends AsyncTask<Void, Void, Void> {

		private String error = null;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Load the items
				loadActus();
			} catch (Exception e) {
				// Set only by an exception that escapes loadActus, which reports its own fetch and
				// parse failures.
				error = e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the UI thread, so the dialog and views can be touched here.
			progressDialog.dismiss();

			if (error != null) {
				afficheMsgErr(getString(R.string.Impossible));
			} else {
				downloaderFinished();
			}
		}
	}
}
