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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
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
 * Fragment to show the actus.
 * It load them from the server in an asyncTask, build it in JSON and
 * show the news on the list.
 *
 */
public class DCActuFragment extends Fragment {

	// TEXTVIEW
	private TextView message;
	
	// PROGRESS BAR
	private ProgressBar progressBar;
	/**
	 * Created in onCreate but shown only by Refresh. onPostExecute dismisses it after every
	 * download, whether or not it was shown.
	 */
	private ProgressDialog progressDialog;
	
	// TASK
	private DownloaderAsyncTask task;

	// ARRAYLIST
	ArrayList<HashMap<String, String>> listItem;

	// LISTVIEW
	private ListView listView;

	// JSON
	private static final String TAG_NUM = "NUM";
	private static final String TAG_TITRE = "TITRE";
	private static final String TAG_DATE = "DATE";
	private static final String TAG_SORT = "SORT";
	private static final String TAG_RESUM = "RESUM";


	/**
	 * Set in onAttach. onCreateView and the item click handler call it without a null check.
	 */
	ActuSelectedListener mCallback;

	// An interface to access methods defined in the parent activity
	public interface ActuSelectedListener {
		/**
		 * Receives the NUM value of the tapped news item.
		 */
		public void actuLineSelected(String message);
		public boolean isTablet();
	}

	
	/**
	 * Called to have the layout in the main UI thread.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_list_view, null);
		message = (TextView) view.findViewById(R.id.track_list_empty_view);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		progressBar.setMax(100);
		listView = (ListView) view.findViewById(R.id.track_list);
		listView.setEmptyView(view.findViewById(R.id.track_list_empty_view));
		
		// Setup listener for selected item in the list
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
	                long id) {
				// The row is read from the adapter, which keeps the shown list while a refresh fills
				// a new one.
				@SuppressWarnings("unchecked")
				HashMap<String, String> map = (HashMap<String, String>) parent.getItemAtPosition(position);
				// Pass the value to the activity 
				mCallback.actuLineSelected(map.get(TAG_NUM));	
			}
		});

		// On a tablet, a recreated view whose download has ended is rebound from the existing
		// data, with no new download; a download still running binds the view when it ends.
		if (mCallback.isTablet() && task.getStatus() == AsyncTask.Status.FINISHED && !listItem.isEmpty()) {
			downloaderFinished();
		}
	    return view;
	}
	
	
	/**
	 * task holds the last download, from onCreate or Refresh. It runs on while the view is away,
	 * and is cancelled with the fragment.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		progressDialog.dismiss();
		if (task != null)
		task.cancel(isDetached());
	}


	/**
	 * Called to have access to the data stored in the fragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loading bar
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.loading)); 
		progressDialog.setInverseBackgroundForced(true);

		// Creating new ArrayList variables
		listItem = new ArrayList<HashMap<String, String>>();
		// Start downloading the news
		task = new DownloaderAsyncTask();
		task.execute(); 

	}
	
	
	/**
	 * Called to check if the parent activity has implemented the interface.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Make sure that the container of this fragment has implemented the callback interface
		try {
			// Throws if the host activity does not implement ActuSelectedListener, so the fragment
			// cannot attach without it.
			mCallback = (ActuSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ActuSelectedListener");	
		}
	}
	
	
	/**
	 * Method that refresh the data and the screen.
	 */
	public void Refresh() {
		
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.loading)); 
		progressDialog.setInverseBackgroundForced(true);
		progressDialog.show();
		// The running download is dropped, and the new one fills a new list: the adapter keeps
		// the shown one until the download ends.
		task.cancel(false);
		listItem = new ArrayList<HashMap<String, String>>();
		task = new DownloaderAsyncTask();
		task.execute();
	}
	
	
	/**
	 * Called when the news are downloaded from the server.
	 */
	private void downloaderFinished()
	{
		progressBar.setVisibility(View.GONE);

		// Sort data by date
	   Collections.sort(listItem, new Comparator<HashMap<String, String>>() {

			@Override
			public int compare(HashMap<String, String> first,
					HashMap<String, String> second) {
				// SORT holds a yymmdd string, so string order is date order as long as every entry
				// falls in the same century.
				return first.get(TAG_SORT).compareTo(second.get(TAG_SORT));
			}

	   });
	   // The sort is ascending, so reversing it puts the newest item at the top.
	   Collections.reverse(listItem);

	   // Keys used in Hashmap
	   String[] from = { TAG_TITRE, TAG_DATE, TAG_RESUM };
	   // Ids of views in list_item_actu
	   int[] to = { R.id.titre, R.id.date, R.id.texte };
	   // Instantiating an adapter to store each items
	   // R.layout.list_item_actu defines the layout of each item
	   SimpleAdapter adapter = new SimpleAdapter(getActivity(), listItem, R.layout.list_item_actu, from, to);
	   // Setting the adapter to the listView
	   listView.setAdapter(adapter);
	}
	
	
	/**
	 * Error Function
	 */
	private void afficheMsgErr(final String message) {
		// Also called from the download thread: the dialog is shown on the UI thread.
		final Activity activity = getActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(activity)
				.setTitle("Erreur")
				.setMessage(message)
				.setNeutralButton("Fermer", null)
				.show();
			}
		});
		return;
	}
	
	
	// ANDROID ASYNCTASK
	private class DownloaderAsyncTask extends AsyncTask <Void, Void, Void> {
		private String error = null;
		/** The list this download fills, the one listItem held when it started. */
		private final ArrayList<HashMap<String, String>> items = listItem;
		
		
		protected Void doInBackground(Void... params) {

			try {
				// Creating JSON Parser instance
				JSONParser jParser = new JSONParser();
				JSONObject json = null;

				// Obtains progressBar
				jParser.getProgress(progressBar);
				
				try {
					// Request URL and return with a JSONObject
					String URL = getString(R.string.NEWSLURL);
					json = jParser.getJSONFromUrl(URL);
				} catch (JSONException e) {
					afficheMsgErr("JSONException");
				} catch (UnsupportedEncodingException e) {
					afficheMsgErr("UnsupportedEncodingException");
				} catch (ClientProtocolException e) {
					afficheMsgErr("ClientProtocolException");
				} catch (IOException e) {
					afficheMsgErr(getString(R.string.Impossible));
				}
				catch (Exception e) {
					afficheMsgErr(getString(R.string.Impossible));
				}
				
				// If a response was received
				if(json != null) {
					try {
						// Getting iterator
						Iterator<?> itr = json.keys(); 
						while(itr.hasNext()) {	
							String index = (String) itr.next();
							// If index have information is correct json format
							if(json.get(index) instanceof JSONObject) {
								// Getting json object containing message information
								JSONObject json_data = json.getJSONObject(index);
								// Getting information from json object
								String num = json_data.getString(TAG_NUM);
								String titre = json_data.getString(TAG_TITRE);
								String date = json_data.getString(TAG_DATE);
								String resum = json_data.getString(TAG_RESUM);
								resum = resum.replace("</br>", " ");
								// Rebuilds DATE as yymmdd from characters 0-2, 3-5 and 6-8, e.g.
								// "25/12/13" gives "131225". A DATE shorter than 8 characters
								// throws, and the outer catch stores its message in error.
								String newdate = date.substring(6, 8).concat(date.substring(3, 5)).concat(date.substring(0, 2));
								Log.d("MESSAGE NUMERO : ",num);
								// Creating new HashMap to keep information in list format
								HashMap<String, String> map = new HashMap<String, String>();
								// Adds child nodes to HashMap key & value pair
								map.put(TAG_NUM, num);
								map.put(TAG_TITRE, titre);
								map.put(TAG_DATE, date);
								map.put(TAG_RESUM, resum);
								map.put(TAG_SORT, newdate);
								// Adds HashList to ArrayList
								items.add(map);
							}
						}
						onProgressUpdate(100);
					} catch (JSONException e) {
						afficheMsgErr("JSONException");
					}	
				}
			} catch (Exception e) {
				// error is set only by exceptions that the inner catches do not handle. After an
				// inner catch, onPostExecute still binds whatever was added.
				error = e.getMessage();
			}
			return null;
		}

		protected void onProgressUpdate(Integer... progress)
		{
			progressBar.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(Void v)
		{
			super.onPostExecute(v);
			progressDialog.dismiss();
			if (error != null) {
				// message is the list's empty view, so this text shows where the list would be.
				message.setText(getString(R.string.Impossible));
			} else {
				downloaderFinished();
			}
		}
	}



}
