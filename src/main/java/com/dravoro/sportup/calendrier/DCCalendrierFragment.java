/*
 * Shows a list of sporting events fetched as JSON, which can be filtered by month, year and
 * department. onCreate starts a DownloaderAsyncTask at once. onCreateView wires three spinners
 * whose selections become query fragments, and the search button joins these fragments, replaces
 * listItem and starts a new task. The task fills the list it captured with one map per race, and
 * on success downloaderFinished groups the races by event number into newItem, orders the events
 * by a date key and binds them to the ListView. Tapping an event passes its number, its title and
 * the full race list to the host activity, which must implement CalendrierSelectedListener.
 */
package com.dravoro.sportup.calendrier;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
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

public class DCCalendrierFragment extends Fragment {

	private ProgressDialog progressDialog;
	private TextView message;
	private ListView listView;
	private ProgressBar progressBar;
	/**
	 * Every race row from the current download, with several rows per event; each search replaces
	 * the list rather than clearing it, so the old task keeps writing to a list nobody reads.
	 */
	ArrayList<HashMap<String, String>> listItem;
	/**
	 * One row per event, the first race of each NUM_EVT, in date-key order; the ListView adapter
	 * and item clicks both index into this list.
	 */
	ArrayList<HashMap<String, String>> newItem;

	/**
	 * These keys are read from each JSON race object and reused as keys of the row maps.
	 */
	private static final String TAG_NUM_EVT = "NUM_EVT";
	private static final String TAG_NUM_COURSE = "NUM_COURSE";
	private static final String TAG_EVENEMENT = "EVENEMENT";
	private static final String TAG_COURSE = "COURSE";
	private static final String TAG_DATE = "DATE";
	private static final String TAG_RESUM = "RESUM";
	private static final String TAG_BI = "BI";
	private static final String TAG_SORT = "SORT";
	private static final String TAG_DEP = "DEP";
	private static final String TAG_LIEU = "LIEU";
	private static final String TAG_INSC = "INSC";

	/**
	 * Query fragments from the month, year and department spinners; each one is empty while its
	 * spinner shows one of its first two entries.
	 */
	private String modeSearch = "";
	private String modeSearch1 = "";
	private String modeSearch2 = "";
	/**
	 * Joined from the non-empty fragments and read by the download thread to choose between the
	 * search URL and the plain list URL.
	 */
	private String searchText = "";

	private Spinner spinner;
	private Spinner spinner1;
	private Spinner spinner2;
	private ImageButton search;

	/**
	 * Values sent as SU_AN, one per position of the year spinner.
	 */
	private String[] anneeTitle;
	
	/**
	 * The download whose rows will be shown; the search button cancels it and replaces it, and
	 * onDestroyView cancels it.
	 */
	private DownloaderAsyncTask task;

	CalendrierSelectedListener mCallback;
	
	/**
	 * Host callbacks: the layout kind, the selection of an event, and a notice when a download
	 * ends.
	 */
	public interface CalendrierSelectedListener {
		public boolean isTablet();

		public void calendrierLineSelected(String number, String text,
				ArrayList<HashMap<String, String>> listCourse);

		public void dismissProgress(String text);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.plus_detail_search_list, null);
		
		message = (TextView) view.findViewById(R.id.track_list_empty_view);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);

		// The download ends by setting 100, which fills the bar.
		progressBar.setMax(100);

		spinner = (Spinner) view.findViewById(R.id.spinner);
		SpinnerAdapter spinAdapter = new SpinnerAdapter(getActivity());
		spinAdapter.setTitle(getActivity().getResources().getStringArray(
				R.array.monthLib));
		spinAdapter.setTitleList(getActivity().getResources().getStringArray(
				R.array.month));
		spinner.setAdapter(spinAdapter);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> pArg0, View pView,
					int pPos, long pArg3) {
				// Positions 0 and 1 mean no month filter; from position 2 on, the value is the
				// monthLib entry at the selected position.
				if (pPos > 1) {
					modeSearch = "&SU_MOIS="
							+ getResources().getStringArray(R.array.monthLib)[spinner
									.getSelectedItemPosition()];
				} else {
					modeSearch = "";
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> pArg0) {
				modeSearch = "";
			}
		});

		Date today = GregorianCalendar.getInstance().getTime();
		SimpleDateFormat an_format = new SimpleDateFormat("yyyy",
				Locale.FRANCE);
		// The current year as a number, read through a yyyy format.
		int dat = Integer.valueOf(an_format.format(today));
		// Year choices: a label, a separator, next year and then the current year.
		String[] anneeList = { getResources().getString(R.string.annee),
				getResources().getString(R.string.separateur),
				String.valueOf(dat + 1), String.valueOf(dat) };
		// Subtracting 2000 leaves the two-digit year, so SU_AN gets the last two digits for years
		// 2000 to 2099; the first two slots line up with the label and separator and are never
		// sent.
		anneeTitle = new String[] { getResources().getString(R.string.anneeTitle),
				getResources().getString(R.string.anneeTitle),
				(String.valueOf(dat + 1 - 2000)), (String.valueOf(dat - 2000)) };

		spinner1 = (Spinner) view.findViewById(R.id.spinner1);
		SpinnerAdapter spinAdapter1 = new SpinnerAdapter(getActivity());
		spinAdapter1.setTitle(anneeTitle);
		spinAdapter1.setTitleList(anneeList);
		spinner1.setAdapter(spinAdapter1);
		spinner1.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> pArg0, View pView,
					int pPos, long pArg3) {
				// Same rule as the month spinner, with the value read from anneeTitle.
				if (pPos > 1) {
					modeSearch1 = "&SU_AN="
							+ anneeTitle[spinner1
									.getSelectedItemPosition()];
				} else {
					modeSearch1 = "";
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> pArg0) {
				modeSearch1 = "";
			}
		});

		spinner2 = (Spinner) view.findViewById(R.id.spinner2);
		SpinnerAdapter spinAdapter2 = new SpinnerAdapter(getActivity());
		spinAdapter2.setTitle(getActivity().getResources().getStringArray(
				R.array.depLib));
		spinAdapter2.setTitleList(getActivity().getResources().getStringArray(
				R.array.dep));
		spinner2.setAdapter(spinAdapter2);
		spinner2.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> pArg0, View pView,
					int pPos, long pArg3) {
				// Same rule again, with the department value read from depLib.
				if (pPos > 1) {
					modeSearch2 = "&SU_DEP="
							+ getResources().getStringArray(R.array.depLib)[spinner2
									.getSelectedItemPosition()];
				} else {
					modeSearch2 = "";
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> pArg0) {
				modeSearch2 = "";
			}
		});

		search = (ImageButton) view.findViewById(R.id.search);
		search.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View pView) {
				// The query is rebuilt on each click; with a month and a department chosen it
				// reads "&SU_MOIS=…&SU_DEP=…", and with nothing chosen it stays empty, so the
				// unfiltered URL is used.
				searchText = "";
				if (!modeSearch.equals("")) {
					searchText = modeSearch;
				}
				if (!modeSearch1.equals("")) {
					searchText = searchText + modeSearch1;
				}
				if (!modeSearch2.equals("")) {
					searchText = searchText + modeSearch2;
				}
				// This text view is the list's empty view, so it shows this text until rows
				// arrive.
				message.setText(getString(R.string.Aucun));
				// The running download is dropped, and the new one fills a new list.
				task.cancel(false);
				// A fresh list is needed because the new task captures listItem when it is built,
				// so it must be created after this line or it would share rows with the cancelled
				// task.
				listItem = new ArrayList<HashMap<String, String>>();
				progressDialog.show();
				task = new DownloaderAsyncTask();
				task.execute();
			}
		});

		listView = (ListView) view.findViewById(R.id.list);
		listView.setEmptyView(view.findViewById(R.id.track_list_empty_view));
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> pArg0, View pView, int pPos,
					long pArg3) {
				// pPos indexes newItem because the adapter was built on it; the whole listItem is
				// passed along so the host can find every race of that event.
				HashMap<String, String> map = newItem.get(pPos);
				mCallback.calendrierLineSelected(map.get("NUM_EVT"), map.get("EVENEMENT"), listItem);
			}
		});
		
		// When the view is rebuilt on a tablet after data has already arrived, the list is rebuilt
		// from listItem without downloading again.
		if(mCallback.isTablet()&&(!listItem.isEmpty())){
			downloaderFinished();
		}
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (task != null) {
			// The worker thread is interrupted only when the fragment is detached; otherwise the
			// task is only flagged as cancelled, and AsyncTask then skips onPostExecute.
			task.cancel(isDetached());
		}
		progressDialog.dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog is built once here, shown by the search button and dismissed when a download
		// ends or the view is destroyed.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.setInverseBackgroundForced(true);
		listItem = new ArrayList<HashMap<String, String>>();
		newItem = new ArrayList<HashMap<String, String>>();
		// The first download starts before any view exists; searchText is still empty, so it
		// fetches the unfiltered list.
		task = new DownloaderAsyncTask();
		task.execute();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails fast with the activity's name in the message if the host does not implement
			// the callbacks this fragment calls.
			mCallback = (CalendrierSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement CalendrierSelectedListener");
		}
	}

	/**
	 * Fetches the calendar, appending one map per race to the list listItem held when it started;
	 * error holds the message of any exception escaping the parsing.
	 */
	private class DownloaderAsyncTask extends AsyncTask<Void, Void, Void> {

		private String error = null;
		/**
		 * Captured when the task is built, so rows go to the list that was current at that moment
		 * even if a later search swaps listItem.
		 */
		private final ArrayList<HashMap<String, String>> items = listItem;

		@Override
		protected Void doInBackground(Void... param) {
			try {
				JSONParser jParser = new JSONParser();
				JSONObject json = null;
				jParser.getProgress(progressBar);
				try {
					String url;
					if (!searchText.equals("")) {
						url = getString(R.string.CALENDRIERSEARCH2) + searchText;
					} else {
						url = getString(R.string.CALENDRIERLISTURL2);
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
				
				if(json!=null){
					try {
						Iterator<?> keys = json.keys();
						while (keys.hasNext()) {
							String key = (String) keys.next();
							// Only values that are objects are treated as races; other top-level
							// keys are skipped.
							if (json.get(key) instanceof JSONObject) {
								JSONObject item = json.getJSONObject(key);
			
								// getString throws when a tag is missing, which ends the loop at
								// the JSONException catch below; rows added before that point stay
								// in the list.
								String num = item.getString(TAG_NUM_EVT);
								String titre = item.getString(TAG_EVENEMENT);
								String bi = item.getString(TAG_BI);
								String date = item.getString(TAG_DATE);
								String lieu = item.getString(TAG_LIEU);
								String dep = item.getString(TAG_DEP);
								String course = item.getString(TAG_COURSE);
								String num_course = item.getString(TAG_NUM_COURSE);
								String insc = item.getString(TAG_INSC);
			
								// Builds the subtitle, such as "(dep-lieu)", that is shown under
								// the title.
								String texte = "(" + dep + "-" + lieu + ")";
			
								String sort = "";
			
								// Sort key: year, month and day taken from the date string
								try {
									// Dates longer than 8 characters take characters 12–13, 9–10
									// and 6–7; other dates take 6–7, 3–4 and 0–1, so a "dd/mm/yy"
									// string becomes "yymmdd". A string too short for its
									// substrings leaves sort empty, and such a row sorts first.
									if (date.length() > 8) {
										sort = date.substring(12, 14).concat(
												date.substring(9, 11))
												.concat((date.substring(6, 8)));
									} else {
										sort = (date.substring(6, 8))
												.concat(date.substring(3, 5)).concat(
														(date.substring(0, 2)));
									}
								} catch (Exception ex) {
			
								}
			
								Log.d("MESSAGE NUMERO : ", num);
			
								HashMap<String, String> map = new HashMap<String, String>();
			
								// ajout des donnees
								map.put(TAG_NUM_EVT, num);
								map.put(TAG_EVENEMENT, titre);
								map.put(TAG_DATE, date);
								map.put(TAG_COURSE, course);
								map.put(TAG_RESUM, texte);
								map.put(TAG_DEP, dep);
								map.put(TAG_LIEU, lieu);
								map.put(TAG_BI, bi);
								map.put(TAG_SORT, sort);
								map.put(TAG_INSC, insc);
								map.put(TAG_NUM_COURSE, num_course);
								items.add(map);
							}
						}
										// Called directly rather than through publishProgress, so
										// the bar is set to 100 from the download thread.
										onProgressUpdate(100);
		
										return null;
									} catch (JSONException e) {
										afficheMsgErr("JSONException");
									}
				}
			} catch (Exception e) {
				// An exception caught here is kept in error, and onPostExecute then shows the
				// failure text instead of building the list.
				error = e.getMessage();
			}
			return null;
		}

		protected void onProgressUpdate(Integer... values) {
			progressBar.setProgress(values[0]);
		};

		@Override
		protected void onPostExecute(final Void pVoid) {
			super.onPostExecute(pVoid);
			// The host is told that the download ended, and it receives the calendar menu title.
			mCallback.dismissProgress(getString(R.string.Calendrier_menu));
			progressDialog.dismiss();
			if(error!=null){
				message.setText(getString(R.string.Impossible));
			} else{
				downloaderFinished();
			}
		}

		

		
	};

	private void downloaderFinished() {
		progressBar.setVisibility(View.GONE);

		// Sorting by NUM_EVT puts the races of one event next to each other; this is string order,
		// so "10" sorts before "9", which does not affect the grouping.
		Collections.sort(listItem, new Comparator<HashMap<String, String>>() {
			@Override
			public int compare(HashMap<String, String> pMap,
					HashMap<String, String> pMap2) {
				return pMap.get(TAG_NUM_EVT).compareTo(pMap2.get(TAG_NUM_EVT));
			}
		});

		newItem.clear();
		String nEvent = null;
		// Keeps the first row of each run of equal NUM_EVT values, so the numbers 3, 3, 7 give two
		// rows, one for 3 and one for 7.
		for (int j = 0; j < listItem.size(); j++) {
			HashMap<String, String> map = listItem.get(j);

			if (nEvent == null) {
				nEvent = map.get(TAG_NUM_EVT);
				newItem.add(map);
			} else if (!nEvent.equals(map.get(TAG_NUM_EVT))) {
				nEvent = map.get(TAG_NUM_EVT);
				newItem.add(map);
			}
		}

		// Comparing yymmdd keys as strings gives date order within one century.
		Collections.sort(newItem, new Comparator<HashMap<String, String>>() {
			@Override
			public int compare(HashMap<String, String> pMap,
					HashMap<String, String> pMap2) {
				return pMap.get(TAG_SORT).compareTo(pMap2.get(TAG_SORT));
			}
		});

		// Each event row shows its title, its date and the "(dep-lieu)" subtitle.
		SimpleAdapter adapter = new SimpleAdapter(getActivity(), newItem,
				R.layout.list_item_resultat, new String[] { TAG_EVENEMENT,
						TAG_DATE, TAG_RESUM }, new int[] { R.id.titre,
						R.id.date, R.id.texte });
		listView.setAdapter(adapter);
	}
	
	private void afficheMsgErr(final String message) {
		// Also called from the download thread: the dialog is shown on the UI thread.
		final Activity activity = getActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(activity)
						.setTitle("Erreur").setMessage(message).setNeutralButton("Fermer", null).show();
			}
		});
	}
}
