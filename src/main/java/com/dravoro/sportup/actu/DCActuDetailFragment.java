/*
 * Shows the detail of one news item inside a fragment, using the number passed in its arguments.
 * The views are looked up once in onCreateView. Each onStart shows a progress dialog and launches
 * a DownloaderAsyncTask, which runs loadActus off the UI thread to fetch the JSON and fill the
 * title and text fields. onPostExecute either shows an error dialog or calls downloaderFinished to
 * render the title and the HTML-wrapped text. onStop cancels that task and closes its dialog, so a
 * stopped fragment shows neither a result nor an error for it.
 */
package com.dravoro.sportup.actu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dravoro.sportup.JSONParser;
import com.dravoro.sportup.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class DCActuDetailFragment extends Fragment {

	// Container Activity must implement this interface
	public interface ActuDetailSelectedListener {
		public void backLineSelected();
	}

	/**
	 * Set in onAttach; attaching throws if the activity does not implement
	 * ActuDetailSelectedListener.
	 */
	ActuDetailSelectedListener mCallback;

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
	/**
	 * The news number, appended as is to the detail URL.
	 */
	String mCurrentNum = new String();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mCallback = (ActuDetailSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement ActuDetailSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.activity_actu_detail, null);
		titreView = (TextView) view.findViewById(R.id.TitleActu);
		// Kept in fields so that downloaderFinished can fill them without another lookup.
		webView = (WebView) view.findViewById(R.id.actu);

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the news number passed in the fragment arguments
		Bundle args = getArguments();
		// The arguments must be set and hold ARG_NUMBER; with no arguments at all, getArguments()
		// returns null and this line throws.
		mCurrentNum = args.getString(ARG_NUMBER);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (task != null) {
			// Interrupts the background thread only when the fragment is already detached;
			// otherwise the running fetch is allowed to finish.
			task.cancel(isDetached());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The download and its dialog end with the start that began them.
		task.cancel(false);
		progressDialog.dismiss();
	}

	@Override
	public void onStart() {
		super.onStart();

		// A new dialog and task are made on each start, which matches the cancel and dismiss in
		// onStop.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.setInverseBackgroundForced(true);
		progressDialog.show();

		task = new DownloaderAsyncTask();
		task.execute();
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

	private void downloaderFinished() {

		// Uses the views cached in onCreateView.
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

		webView.loadData(resume, "text/html; charset=UTF-8", null);

	}

	private void afficheMsgErr(final String error) {
		// Also called from the download thread: the dialog is shown on the UI thread.
		final Activity activity = getActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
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
}
