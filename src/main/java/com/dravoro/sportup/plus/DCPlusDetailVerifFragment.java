/*
 * Downloads a JSON object of race entries, keeps the first entry of each event number, sorts those
 * rows by a date key and shows them in a list; tapping a row passes its event number, its event
 * name and the whole downloaded list to the host activity. onCreate starts the first download,
 * with no filters, once per fragment instance. onCreateView wires three spinners (month, year,
 * department) whose choices become URL query fragments in modeSearch, modeSearch1 and modeSearch2.
 * The search button joins those fragments into searchText, gives listItem a new list and starts a
 * new DownloaderAsyncTask. That task reads searchText, fills the list it captured and calls
 * downloaderFinished on the UI thread.
 */
package com.dravoro.sportup.plus;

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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravoro.sportup.JSONParser;
import com.dravoro.sportup.R;
import com.dravoro.sportup.SpinnerAdapter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class DCPlusDetailVerifFragment extends Fragment {

	/**
	 * Set in onAttach from the host activity, which must implement VerifSelectedListener; row
	 * clicks are forwarded to it.
	 */
	VerifSelectedListener mCallback;

	private static final String TAG_EVENEMENT = "EVENEMENT";
	private static final String TAG_DP = "DP";
	private static final String TAG_DATE = "DATE";
	private static final String TAG_COURSE = "COURSE";
	private static final String TAG_SORT = "SORT";
	private static final String TAG_NUM_EVT = "NUM_EVT";
	private static final String TAG_NUM = "NUM_COURSE";
	private static final String TAG_DEP = "DEP";
	private static final String TAG_LIEU = "LIEU";
	private static final String TAG_BI = "BI";
	private TextView message;
	private Spinner spinner, spinner1, spinner2;

	private ImageButton search;
	private ProgressBar progressBar;
	ArrayList<HashMap<String, String>> listItem;
	ArrayList<HashMap<String, String>> newItem;
	private ListView listView;
	private DownloaderAsyncTask task;
	private ProgressDialog progressDialog;
	/**
	 * Each filter holds either an empty string, meaning no filter, or a ready query fragment
	 * starting with '&'; searchText is their concatenation for the current search.
	 */
	private String modeSearch = "", modeSearch1 = "", modeSearch2 = "", searchText = "";
	/**
	 * Runs parallel to anneeList in onCreateView: the list shows full years, while these entries
	 * hold the values sent as SU_AN.
	 */
	private String[] anneeTitle;

	public interface VerifSelectedListener {
		public void verifLineSelected(String num, String evt,
				ArrayList<HashMap<String, String>> listItem);
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host activity that does not implement the interface fails here, with its own name
			// in the exception message.
			mCallback = (VerifSelectedListener) activity; // activité mère
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement VerifSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater
				.inflate(R.layout.plus_detail_search_list, null);
		message = (TextView) rootView.findViewById(R.id.track_list_empty_view);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
		progressBar.setMax(100);

		// Month filter: the adapter gets monthLib as titles and month as the displayed list, and
		// the value sent is read from monthLib at the selected position.
		spinner = (Spinner) rootView.findViewById(R.id.spinner);

		SpinnerAdapter spinnerAdapter = new SpinnerAdapter(getActivity());
		spinnerAdapter.setTitle(getActivity().getResources().getStringArray(
				R.array.monthLib));
		spinnerAdapter.setTitleList(getActivity().getResources()
				.getStringArray(R.array.month));
		spinner.setAdapter(spinnerAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				// Positions 0 and 1 clear the filter; from position 2 on, the item's monthLib
				// entry is sent as SU_MOIS.
				if (pos > 1) {
					modeSearch = "&SU_MOIS="
							+ getResources().getStringArray(R.array.monthLib)[spinner
									.getSelectedItemPosition()];
				} else
					modeSearch = "";
			}

			public void onNothingSelected(AdapterView<?> parent) {
				modeSearch = "";
			}
		});

		// The current year, formatted with "yyyy", sets the two selectable years: next year and
		// this year.
		Date date = GregorianCalendar.getInstance().getTime();
		SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy",
				Locale.FRANCE);
		int dat = Integer.valueOf(simpleDateformat.format(date));

		String[] anneeList = new String[] {
				getResources().getString(R.string.annee),
				getResources().getString(R.string.separateur),
				String.valueOf(dat + 1), String.valueOf(dat) };
		// For a current year Y, positions 2 and 3 send (Y+1)-2000 and Y-2000 as plain integers, so
		// the value is not zero-padded, while anneeList shows Y+1 and Y in full.
		anneeTitle = new String[] {
				getResources().getString(R.string.anneeTitle),
				getResources().getString(R.string.anneeTitle),
				String.valueOf((dat + 1) - 2000), String.valueOf(dat - 2000) };

		spinner1 = (Spinner) rootView.findViewById(R.id.spinner1);

		SpinnerAdapter spinnerAdapter1 = new SpinnerAdapter(getActivity());
		spinnerAdapter1.setTitle(anneeTitle);
		spinnerAdapter1.setTitleList(anneeList);
		spinner1.setAdapter(spinnerAdapter1);
		spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				if (pos > 1) {
					// As with the month spinner, only positions above 1 set the SU_AN fragment.
					modeSearch1 = "&SU_AN="
							+ anneeTitle[spinner1.getSelectedItemPosition()];
				} else
					modeSearch1 = "";
			}

			public void onNothingSelected(AdapterView<?> parent) {
				modeSearch1 = "";
			}
		});

		// Department filter, built the same way as the month one: depLib supplies the value sent
		// as SU_DEP.
		spinner2 = (Spinner) rootView.findViewById(R.id.spinner2);

		SpinnerAdapter spinnerAdapter2 = new SpinnerAdapter(getActivity());
		spinnerAdapter2.setTitle(getActivity().getResources().getStringArray(
				R.array.depLib));
		spinnerAdapter2.setTitleList(getActivity().getResources()
				.getStringArray(R.array.dep));
		spinner2.setAdapter(spinnerAdapter2);
		spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				if (pos > 1) {
					modeSearch2 = "&SU_DEP="
							+ getResources().getStringArray(R.array.depLib)[spinner2
									.getSelectedItemPosition()];
				} else
					modeSearch2 = "";
			}

			public void onNothingSelected(AdapterView<?> parent) {
				modeSearch2 = "";
			}
		});

		search = (ImageButton) rootView.findViewById(R.id.search);
		// Clicking search is the only way to run a filtered download; changing a spinner just
		// updates its fragment.
		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Month, year and department fragments are appended in that order, for example
				// "&SU_MOIS=a&SU_DEP=b" when the year filter is off. With no filter the string
				// stays empty, and the task falls back to the full-list URL.
				searchText = "";
				if (!modeSearch.equals(""))
					searchText = modeSearch;
				if (!modeSearch1.equals(""))
					searchText += modeSearch1;
				if (!modeSearch2.equals(""))
					searchText += modeSearch2;
				// The empty-list message is reset here because a failed download replaces it with
				// the error text.
				message.setText(getString(R.string.Aucun));

				// The task appends to the list listItem held when it started, so each search drops
				// the running one and gets a new list.
				task.cancel(false);
				listItem = new ArrayList<HashMap<String, String>>();
				progressDialog.show();
				task = new DownloaderAsyncTask();
				task.execute();

			}
		});

		// The same TextView serves as the list's empty view and as the place where error text is
		// shown.
		listView = (ListView) rootView.findViewById(R.id.list);
		listView.setEmptyView(rootView.findViewById(R.id.track_list_empty_view));

		// onCreate loads the data only once, so when the view is recreated the list is rebuilt
		// from what was already loaded; a download still running binds the view when it ends.
		if (task.getStatus() == AsyncTask.Status.FINISHED && !listItem.isEmpty())
			downloaderFinished();

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created once per fragment; the search button shows it, and it is dismissed by
		// onPostExecute and onDestroy.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.setInverseBackgroundForced(true);

		// Both lists live as long as the fragment: listItem holds every downloaded entry, and
		// newItem holds the deduplicated rows the adapter displays.
		listItem = new ArrayList<HashMap<String, String>>();
		newItem = new ArrayList<HashMap<String, String>>();

		// The first download runs with searchText empty, so it loads the unfiltered list URL.
		task = new DownloaderAsyncTask();
		task.execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The download runs on while the view is away, and ends with the fragment. Passes
		// isDetached() so the running thread is interrupted only when the fragment is detached.
		if (task != null)
			task.cancel(isDetached());
		progressDialog.dismiss();
	}

	/**
	 * Runs on the UI thread after a download, or from onCreateView when data is already loaded. It
	 * rebuilds newItem from listItem and replaces the list adapter and the click listener.
	 */
	private void downloaderFinished() {

		progressBar.setVisibility(View.GONE);

		// Sorts listItem in place, so the list later passed to the callback is in this order too.
		// String order is used, so "12" sorts before "7".
		Collections.sort(listItem, new Comparator<HashMap<String, String>>() {
			public int compare(HashMap<String, String> e1,
					HashMap<String, String> e2) {
				return e1.get(TAG_NUM_EVT).compareTo(e2.get(TAG_NUM_EVT));
			}
		});
		
		
		String num = null;
		newItem.clear();
		
		// The sort keeps equal event numbers next to each other, so keeping an entry only when its
		// number differs from the previous one leaves one row per event. For example "12","7","7"
		// keeps "12" and the first "7".
		for (int i = 0; i < listItem.size(); i++) {

			HashMap<String, String> map = listItem.get(i);

			// Keep only the first entry of each event
			if (num == null) {
				num = map.get(TAG_NUM_EVT);
				newItem.add(map);
			} else if (!num.equals(map.get(TAG_NUM_EVT))) {
				num = map.get(TAG_NUM_EVT);
				newItem.add(map);
			}
			
		}

		// SORT holds yymmdd, so string order is date order within one century; entries whose date
		// could not be split have an empty key and come first.
		Collections.sort(newItem, new Comparator<HashMap<String, String>>() {
			public int compare(HashMap<String, String> e1,
					HashMap<String, String> e2) {
				return e1.get(TAG_SORT).compareTo(e2.get(TAG_SORT));
			}
		});

		// Each row shows the event name, the date and the "(dep-lieu)" text.
		SimpleAdapter sAdap = new SimpleAdapter(getActivity(), newItem,
				R.layout.list_item_inscrits, new String[] {
						TAG_EVENEMENT, TAG_DATE,
						TAG_DP }, new int[] {
						R.id.titre, R.id.date,
						R.id.texte });
		listView.setAdapter(sAdap);
		// ListView Item Click Listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Getting values from selected ListItem
				HashMap<String, String> map = newItem.get(position);

				// The position indexes newItem, which the adapter shows; the full listItem is
				// passed so the receiver still has every race of that event.
				mCallback.verifLineSelected(map.get(TAG_NUM_EVT), map.get(TAG_EVENEMENT), listItem);
			}
		});
	}

	/**
	 * Background download of the JSON entries. The task is cancelled, never reused: the search
	 * button and onDestroy cancel it, and a search makes a new one.
	 */
	private class DownloaderAsyncTask extends AsyncTask<Void, Void, Void> {
		private String error = null;
		/**
		 * Captured when the task is constructed, so entries go to the list current at that moment
		 * even if listItem is replaced while the task runs.
		 */
		private final ArrayList<HashMap<String, String>> items = listItem;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				JSONParser jParser = new JSONParser();
				JSONObject json = null;

				jParser.getProgress(progressBar);

				try {
					String url;
					// searchText is read on the background thread when the task runs; a non-empty
					// value is appended to the search URL, and an empty one selects the full list
					// URL.
					if (!searchText.equals("")) {
						url = getString(R.string.INSCRIPTIONCOURSES) + searchText;
					} else {
						url = getString(R.string.INSCRIPTIONLISTURL);
					}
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

				if (json != null) {
					// looping through all items
					try {
						@SuppressWarnings("rawtypes")
						Iterator keys = json.keys();

						// Every top-level value that is a JSON object becomes one entry, and other
						// values are skipped. If any object lacks one of the keys, getString
						// throws, the loop stops, and the entries added so far remain.
						while (keys.hasNext()) {
							// loop to get the dynamic key
							String currentDynamicKey = (String) keys.next();

							// Check if the next one is array or Object
							if (json.get(currentDynamicKey) instanceof JSONObject) {
								JSONObject item = json
										.getJSONObject(currentDynamicKey);

								// Storing each json item in variable
								String num_evt = item.getString(TAG_NUM_EVT);
								String evenement = item
										.getString(TAG_EVENEMENT);
								String lieu = item.getString(TAG_LIEU);
								String dep = item.getString(TAG_DEP);
								// Produces text such as "(dep-lieu)", shown as the row's third
								// line.
								String dp = "(" + dep + "-" + lieu + ")";
								String num = item.getString(TAG_NUM);
								String date = item.getString(TAG_DATE);
								String course = item.getString(TAG_COURSE);
								String bi = item.getString(TAG_BI);
								String sort = "";
								// If the date is too short for these substrings, the exception is
								// swallowed and sort stays empty; sort is assigned only after all
								// three substrings succeed.
								try {
								// A date of length 8 or less is read as day, month and year at
								// characters 0, 3 and 6, so a dd?mm?yy value becomes yymmdd. A
								// longer one is read at characters 6, 9 and 12.
								if (date.length() > 8) {
									String annee = date.substring(12, 14);
									String mois = date.substring(9, 11);
									String jour = date.substring(6, 8);
									sort = annee.concat(mois).concat(jour);
								} else {
									String annee = date.substring(6, 8);
									String mois = date.substring(3, 5);
									String jour = date.substring(0, 2);
									sort = annee.concat(mois).concat(jour);
								}
								} catch (Exception e) {
									
								}
								Log.i("MESSAGE NUMERO INSCRITS : ", num);
								// creating new HashMap
								HashMap<String, String> map = new HashMap<String, String>();

								// adding each child node to HashMap key =>
								// value
								map.put(TAG_NUM_EVT, num_evt);
								map.put(TAG_EVENEMENT, evenement);
								map.put(TAG_DP, dp);
								map.put(TAG_NUM, num);
								map.put(TAG_DATE, date);
								map.put(TAG_COURSE, course);
								map.put(TAG_SORT, sort);
								map.put(TAG_BI, bi);

								// adding HashList to ArrayList
								items.add(map);
							}
						}

						// This is a direct method call, not publishProgress, so it runs on this
						// background thread and sets the bar to its maximum of 100.
						onProgressUpdate(100);
					} catch (JSONException e) {
						afficheMsgErr("JSONException");
					}
				}
			} catch (Exception e) {
				// Only exceptions not handled by the inner catches reach here; a non-null error
				// makes onPostExecute show the error text instead of the list.
				error = e.getMessage();
			}

			return null;

		}

		/**
		 * This is not AsyncTask's progress callback, since the task's progress type is Void; it is
		 * reached only through the direct call in doInBackground.
		 */
		public void onProgressUpdate(Integer... values) {
			progressBar.setProgress(values[0]);
		}

		/**
		 * Not called for a cancelled task, so a search that was replaced never binds its results.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// A null error can still come with an empty list, for example after a network failure;
			// the list then shows its empty view.
			if (error != null) {
				message.setText(getString(R.string.Impossible));
			} else {
				downloaderFinished();
			}
		}
	}

	private void afficheMsgErr(final String msg) {
		// Also called from the download thread: the dialog is shown on the UI thread.
		final Activity activity = getActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Title and button labels are fixed French strings, not resources.
				new AlertDialog.Builder(activity).setTitle("Erreur")
						.setMessage(msg).setNeutralButton("Fermer", null).show();
			}
		});
	}

}
