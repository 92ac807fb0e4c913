/*
 * Downloads a JSON list of event rows and shows one line per event, newest first. Three spinners
 * (month, year, department) build extra query parameters for a search. onCreate starts a
 * DownloaderAsyncTask at once, and the search button cancels the running task and starts a new one
 * on a fresh list. Each task fills the list listItem held when it was built. On completion,
 * downloaderFinished groups the rows by event number into newItem, orders it by the SORT key and
 * binds it to the ListView. The hosting activity must implement ResultatSelectedListener; it
 * receives taps and download notices.
 */
package com.dravoro.sportup.resultat;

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
import java.util.List;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class DCResultatFragment extends Fragment {

	private static final String TAG_PDF = "FICHIER";
	private static final String TAG_SORT = "SORT";
	private static final String TAG_TITRE = "COURSE";
	private static final String TAG_EVENEMENT = "EVENEMENT";
	private static final String TAG_DATE = "DATE";
	private static final String TAG_RESUM = "RESUM";
	private static final String TAG_DEP = "DEP";
	private static final String TAG_LIEU = "LIEU";
	private static final String TAG_NUM_EVT = "NUM_EVT";
	private static final String TAG_NUM_COURSE = "NUM_COURSE";
	private String modeSearch= "";
	private String modeSearch1= "";
	private String modeSearch2= "";
	private String searchText= "";
	/**
	 * All downloaded rows, possibly several per NUM_EVT; this whole list is handed to the listener
	 * when a line is tapped.
	 */
	ArrayList<HashMap<String, String>> listItem;
	/**
	 * One row per NUM_EVT, in display order; the ListView adapter is bound to this list, so click
	 * positions index into it.
	 */
	ArrayList<HashMap<String, String>> newItem;
	private ProgressDialog progressDialog;
	private TextView message;
	private ProgressBar progressBar;
	private Spinner spinner;
	private Spinner spinner1;
	private Spinner spinner2;
	private ListView listView;
	private ImageButton search;
	private DownloaderAsyncTask task;

	/**
	 * Set in onAttach from the activity; used for taps, the tablet check and the end-of-download
	 * notice.
	 */
	ResultatSelectedListener mCallback;

	public interface ResultatSelectedListener {
		public void resultatLineSelected(String num_evt, String evenement, ArrayList<HashMap<String, String>> listItem);
		public void dismissProgress(String titre);
		public boolean isTablet();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 View view = inflater.inflate(R.layout.plus_detail_search_list, null);
			message=(TextView) view.findViewById(R.id.track_list_empty_view);
			progressBar=(ProgressBar) view.findViewById(R.id.progress);
			progressBar.setMax(100);


			spinner = (Spinner) view.findViewById(R.id.spinner);
			SpinnerAdapter adapter = new SpinnerAdapter(getActivity() );
			adapter.setTitle(getActivity().getResources().getStringArray(R.array.monthLib));
			adapter.setTitleList(getActivity().getResources().getStringArray(R.array.month));
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
						long arg3) {
					// Positions 0 and 1 clear the filter; from 2 up, the label at the same
					// position in monthLib is sent as SU_MOIS.
					if (position>1)
						modeSearch= "&SU_MOIS="+getResources().getStringArray(R.array.monthLib)[spinner.getSelectedItemPosition()];
					else
						modeSearch= "";
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					modeSearch= "";
				}
			});
			Date startDate = GregorianCalendar.getInstance().getTime();
			SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.FRANCE);
			// The current year as a number; both year lists count down from it.
			int dat =Integer.valueOf(yearFormat.format(startDate));
			int x=dat;

			
			List<String> arrayAnneeList = new ArrayList<String>();
			arrayAnneeList.add(getResources().getString(R.string.annee));
			arrayAnneeList.add(getResources().getString(R.string.separateur));
			// Adds each year from the current one down to 2002, after a title entry and a
			// separator, so both year lists line up index for index.
			while (x > 2001)
			{
				arrayAnneeList.add(String.valueOf(x));
				x--;
			}
			final String anneeList[] = arrayAnneeList.toArray(new String[arrayAnneeList.size()]);
			List<String> anneeTitleList = new ArrayList<String>();
			x=dat;
			
			anneeTitleList.add(getResources().getString(R.string.anneeTitle));
			anneeTitleList.add(getResources().getString(R.string.anneeTitle));
			// Same range, stored as the year minus 2000: 2002 becomes "2", at the same index as in
			// anneeList.
			while (x > 2001)
			{
				anneeTitleList.add(String.valueOf(x -2000));
				x--;
			}

			final String anneeTitle[] = anneeTitleList.toArray(new String[anneeTitleList.size()]);
			spinner1 = (Spinner) view.findViewById(R.id.spinner1);
			SpinnerAdapter adapter1 = new SpinnerAdapter(getActivity() );
			adapter1.setTitle(anneeTitle);
			adapter1.setTitleList(anneeList);
			spinner1.setAdapter(adapter1);
			spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
						long arg3) {
					// Sends the short form from anneeTitle, such as "2" for 2002, as SU_AN.
					if (position>1)
						modeSearch1= "&SU_AN="+anneeTitle[spinner1.getSelectedItemPosition()];
					else
						modeSearch1= "";
				}
				

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					modeSearch1= "";
				}
			});	
			
			spinner2 = (Spinner) view.findViewById(R.id.spinner2);
			SpinnerAdapter adapter2 = new SpinnerAdapter(getActivity() );
			adapter2.setTitle(getActivity().getResources().getStringArray(R.array.depLib));
			adapter2.setTitleList(getActivity().getResources().getStringArray(R.array.dep));
			spinner2.setAdapter(adapter2);
			spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
						long arg3) {
					// Works like the month spinner: the depLib label at the selected position is
					// sent as SU_DEP.
					if (position>1)
						modeSearch2= "&SU_DEP="+getResources().getStringArray(R.array.depLib)[spinner2.getSelectedItemPosition()];
					else
						modeSearch2= "";
				}
				

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					modeSearch2= "";
				}
			});
			search = (ImageButton) view.findViewById(R.id.search);
			search.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					searchText= "";
					// Joins the non-empty filters in month, year, department order, giving
					// "&SU_MOIS=…&SU_AN=…&SU_DEP=…" when all three are set; with none, searchText
					// stays empty and the task uses the plain list URL.
					if (!modeSearch.equals("")) searchText =  modeSearch;
					if (!modeSearch1.equals("")) searchText =  searchText+ modeSearch1;
					if (!modeSearch2.equals("")) searchText =  searchText+ modeSearch2;

					message.setText(getString(R.string.Aucun));
					// Only listItem is renewed here, and the running download dropped. newItem
					// keeps the old rows until downloaderFinished rebuilds it.
					task.cancel(false);
					// Must come before new DownloaderAsyncTask(): the task captures listItem when
					// it is built, so the new task fills this fresh list.
					listItem = new ArrayList<HashMap<String, String>>();
					progressDialog.show();
					task =new DownloaderAsyncTask();
					task.execute();
				}
			});

			
			listView = (ListView) view.findViewById(R.id.list);

			listView.setEmptyView(view.findViewById(R.id.track_list_empty_view));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> a, View v, int position,
						long id) {
					// Looks up newItem, not listItem, because the adapter shows newItem.
					HashMap<String, String> map = newItem.get(position);
					mCallback.resultatLineSelected( map.get(TAG_NUM_EVT),map.get(TAG_EVENEMENT),listItem);
				}

			});
			// When the view is rebuilt on a tablet and grouped rows already exist, the list is
			// rebound from the kept data instead of waiting for a download.
			if (mCallback.isTablet()&&!newItem.isEmpty())
				downloaderFinished();

		return view;
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The running download is interrupted only if the fragment is detached; otherwise it is
		// cancelled without interruption.
		if (task != null)
			task.cancel(isDetached());
		progressDialog.dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.setInverseBackgroundForced(true);

		listItem = new ArrayList<HashMap<String, String>>();
		newItem = new ArrayList<HashMap<String, String>>();
		// The first download starts here, before the view exists; the dialog is not shown for this
		// load.
		task =new DownloaderAsyncTask();
		task.execute();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (ResultatSelectedListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with a message naming the activity that lacks the interface.
			throw new ClassCastException(activity.toString()
					+ " must implement ResultatSelectedListener");
		}

	}

	private class DownloaderAsyncTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Set only by exceptions that escape the inner handlers; fetch and parse errors caught
		 * inside show a dialog instead and leave this null.
		 */
		private String error = null;
		/** The list this download fills, the one listItem held when it started. */
		private final ArrayList<HashMap<String, String>> items = listItem;
		@Override
		protected Void doInBackground(Void... params) {
			try {
				JSONParser jParser = new JSONParser();
				JSONObject json = null;
				jParser.getProgress(progressBar);
				try {
					String url;
					// With filters, they are appended to the search URL; otherwise the full list
					// URL is used.
					if (!searchText.equals(""))
					{
						url= getString(R.string.RESULTATSEARCH)+searchText;
					}
					else
					{
						url= getString(R.string.RESULTATLISTURL);	
					}
					json = jParser
							.getJSONFromUrl(url);
				} catch (JSONException e) {
					afficheMsgErr("JSONException");}
				catch (UnsupportedEncodingException e) {
					afficheMsgErr("UnsupportedEncodingException");}
				catch (ClientProtocolException e) {
					afficheMsgErr("ClientProtocolException"); }
				catch (IOException e) {
					afficheMsgErr(getString(R.string.Impossible)); }
				catch (Exception e) {
					afficheMsgErr(getString(R.string.Impossible)); }

				// json stays null after any caught fetch error, so no rows are added, and
				// onPostExecute still builds a list from what listItem holds.
				if (json != null) {
					try {
						Iterator<?> keys = json.keys();
						while (keys.hasNext()) {

							String key = (String) keys.next();

							// Only object values are rows; any other top-level value is skipped.
							if (!(json.get(key) instanceof JSONObject)) {
								continue;
							}
							JSONObject item = json.getJSONObject(key);
							// Each field is required: a missing one throws JSONException, caught
							// below, which ends the loop but keeps the rows already added.
							String num = item.getString(TAG_NUM_EVT);
							String titre = item.getString(TAG_EVENEMENT);
							String numCourse = item.getString(TAG_NUM_COURSE);
							String titreCourse = item.getString(TAG_TITRE);
							final String pdf = item.getString(TAG_PDF);
							String date = item.getString(TAG_DATE);
							String lieu = item.getString(TAG_LIEU);
							String dep = item.getString(TAG_DEP);
							String texte = "(" + dep + "-" + lieu + ")";
							String sort = "";
							// sort key: year, month and day taken from the date text
							try {
								// For an eight-character text laid out dd/mm/yy, the slices 6-8,
								// 3-5 and 0-2 give yymmdd; longer texts take slices 12-14, 9-11
								// and 6-8. A text too short for its slices throws, and sort stays
								// empty.
								if (date.length()>8)
									sort = date.substring(12,14).concat(date.substring(9,11)).concat(date.substring(6,8));
								else
									sort = date.substring(6,8).concat(date.substring(3,5)).concat(date.substring(0,2));
							}
							catch (Exception e){}
							
							Log.d("MESSAGE NUMERO : ", num);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put(TAG_NUM_EVT, num);
							map.put(TAG_EVENEMENT, titre);
							map.put(TAG_DATE, date);
							map.put(TAG_RESUM, texte);
							map.put(TAG_TITRE, titreCourse);
							map.put(TAG_NUM_COURSE, numCourse);
							map.put(TAG_PDF, pdf);
							map.put(TAG_SORT, sort);
							items.add(map);
						}
						// Called directly to set the bar to 100 once parsing ends.
						onProgressUpdate(100);

					} catch (JSONException e) {
						afficheMsgErr("JSONException");
					}
				} 

			} catch (Exception e) {
				error = e.getMessage();
			}
			return null;
		}

		protected void onProgressUpdate(Integer... values) {
			progressBar.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The listener is told first, then the dialog closes; on an error, only the message
			// changes and the list is not rebuilt.
			mCallback.dismissProgress(getString(R.string.Resultat));
			progressDialog.dismiss();
			if (error != null) 
				message.setText(getString(R.string.Impossible));
			else
				downloaderFinished();
		}
	}
	private void downloaderFinished(){
		progressBar.setVisibility(View.GONE);

		// Compares NUM_EVT as text so equal numbers sit next to each other; "10" sorts before "9".
		Collections.sort(listItem, new Comparator<HashMap<String, String>>() {
			@Override
			public int compare(HashMap<String, String> entry1,
					HashMap<String, String> entry2) {
				return entry1.get(TAG_NUM_EVT)
						.compareTo(entry2.get(TAG_NUM_EVT));
			}
		});
		newItem.clear();
		// keep only the first entry of each event
		String event= null ;
		HashMap<String, String> map;
		// A row is kept only when its NUM_EVT differs from the last kept one; for sorted numbers
		// 3, 3, 5 this keeps the first 3 and the 5.
		for (int i=0; i<listItem.size(); i++){
			map = listItem.get(i);
			if (event== null){
				event= map.get(TAG_NUM_EVT);
				newItem.add(map);
			}
			else
				if (!event.equals(map.get(TAG_NUM_EVT))){
					event= map.get(TAG_NUM_EVT);
					newItem.add(map);
				}
		}
		// Ascending SORT, reversed below, so the highest yymmdd key comes first and rows with an
		// empty key go last.
		Collections.sort(newItem, new Comparator<HashMap<String, String>>() {
			@Override
			public int compare(HashMap<String, String> entry1,
					HashMap<String, String> entry2) {
				return entry1.get(TAG_SORT)
						.compareTo(entry2.get(TAG_SORT));
			}
		});
		Collections.reverse(newItem);
		// Each row shows EVENEMENT, DATE and RESUM in the titre, date and texte views.
		SimpleAdapter adapter = new SimpleAdapter(this.getActivity(), newItem,
				R.layout.list_item_resultat, new String[] {
				TAG_EVENEMENT, TAG_DATE, TAG_RESUM
		},
		new int[] { R.id.titre, R.id.date, R.id.texte });
		listView.setAdapter(adapter);
	}
	private void afficheMsgErr(final String message){
		// This needs an attached activity. getActivity() is null otherwise. Also called from the
		// download thread: the dialog is shown on the UI thread.
		final Activity activity = getActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// The only button has a null listener, so pressing it just closes the dialog.
				new AlertDialog.Builder(activity)
				.setTitle("Erreur")
				.setMessage(message)
				.setNeutralButton("Fermer", null)
				.show();
			}
		});
	}
}
