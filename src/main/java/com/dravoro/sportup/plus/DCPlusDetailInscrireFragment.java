/*
 * Fragment form of the registration list. It downloads the JSON list once per fragment instance,
 * keeps the rows in listItem across view rebuilds, and shows them newest first. A tapped row is
 * not opened here but handed to the host activity through InscrireSelectedListener, which the host
 * must implement. Work flows from onCreate to a background download into listItem, then to
 * onPostExecute on the UI thread, which calls downloaderFinished to bind the current listView.
 */
package com.dravoro.sportup.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class DCPlusDetailInscrireFragment extends Fragment {
	private ListView listView;
	/**
	 * Lives as long as the fragment rather than its view, so a rebuilt view can reuse the rows.
	 */
	ArrayList<HashMap<String, String>> listItem;
	InscrireSelectedListener mCallback;

	private DownloaderAsyncTask task;
	private static final String TAG_DP = "DP";
	private static final String TAG_URL = "BI";
	private static final String TAG_SORT = "SORT";
	private static final String TAG_DATE = "DATE";
	private static final String TAG_COURSE = "COURSE";
	private static final String TAG_DEP = "DEP";
	private static final String TAG_LIEU = "LIEU";

	public interface InscrireSelectedListener { // Listener events
		/**
		 * Receives the BI link of the tapped row.
		 */
		public void inscrireLineSelected(String url);
		public void backLineSelected();
	}
	
	// The container Activity must implement this interface so the frag can deliver event
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// Throws at attach time, with the activity's name in the message, if the host does not
			// implement the listener.
			mCallback = (InscrireSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement InscrireSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.plus_detail_list, null);	

		ImageView icon = (ImageView)v.findViewById(R.id.icon);
		icon.setImageResource(R.drawable.ic_calendrier);
		TextView title = (TextView)v.findViewById(R.id.title);
		title.setText(getString(R.string.inscrire));

		listView = (ListView)v.findViewById(R.id.list);
		
		// The download is started in onCreate, once per fragment instance. A view rebuilt after
		// the download has ended reuses the loaded list instead of downloading again; one still
		// running binds the view when it ends. Sorting before reversing keeps the order newest
		// first however often this runs.
		if (task.getStatus() == AsyncTask.Status.FINISHED && !listItem.isEmpty()) {
			downloaderFinished();
		}

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		listItem = new ArrayList<HashMap<String, String>>();

		// onCreate runs before onCreateView, so task is already set when the view checks its
		// status.
		task = new DownloaderAsyncTask();
		task.execute();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (task != null) {
			// The download runs on while the view is away, and ends with the fragment: cancel
			// marks the task cancelled in every case, so onPostExecute is skipped. The
			// worker thread is interrupted only when the fragment is detached.
			task.cancel(this.isDetached());
		}
	}

	private void downloaderFinished() {
        // SORT is a yymmdd string, so ascending string order is date order, and reversing then
        // puts the latest date at index 0.
        Collections.sort(listItem, new Comparator<HashMap<String, String>>() {
	        public int compare(HashMap<String, String> article1, HashMap<String, String> article2) {
	        	return article1.get(TAG_SORT).compareTo(article2.get(TAG_SORT));
	        }
	     });
		
        Collections.reverse(listItem);
        // Create a new ListView adapter
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), listItem, R.layout.list_item_inscrits, new String[] {TAG_COURSE, TAG_DATE, TAG_DP}, new int[] {R.id.titre, R.id.date, R.id.texte});
        
        // Set the ListView adapter
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				HashMap<String, String> map = listItem.get(position);
				// The host decides what to do with the link; the fragment only reports it.
				mCallback.inscrireLineSelected(map.get("BI"));
			}
		});
	}
	
	private class DownloaderAsyncTask extends AsyncTask<Void, Void, Void> {
		
	    private String error = null;
	    
	    @Override
	    protected Void doInBackground(Void... params) {
	    	try {
				loadInscriptions();
			} catch (Exception e) {
				// Reached only by exceptions that loadInscriptions does not catch, such as one
				// from a DATE too short for the substring calls.
				error = e.getMessage();
			}

	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	        super.onPostExecute(result);
	        
	        if (error != null) {
	        	// Shows the generic message whatever text was captured.
	        	afficheMsgErr(getString(R.string.Impossible));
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
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);
				alert.setTitle("Erreur").setMessage(msg).setNeutralButton("Fermer", null).show();
			}
		});
	}
	
    private void loadInscriptions() {

        // Get JSON values from the URL
        JSONParser jParser = new JSONParser();
        JSONObject json = null;

		try {
			String urlstring = getString(R.string.INSCRIPTIONLISTURL);

	        json = jParser.getJSONFromUrl(urlstring);
		} catch (JSONException e) {
			// Fetch failures are reported here and leave json null. The task then finishes without
			// an error and binds the list as it stands.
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
        		// looping through All item
        		Iterator<?> keys = json.keys();
        		while (keys.hasNext()) {
        		    String key = (String) keys.next();
        		    
        		    // Non-object values at the top level produce no row.
        		    if (json.get(key) instanceof JSONObject) {
        		    	JSONObject c = json.getJSONObject(key);

                		// A missing field throws JSONException and ends the loop; earlier rows
                		// stay in listItem.
                		String lieu = c.getString(TAG_LIEU);
                		String dep = c.getString(TAG_DEP);
                		// For example, DEP "A" and LIEU "B" give "(A-B)".
                		String dp = "("+dep+"-"+lieu+")";
                		String url = c.getString(TAG_URL);
                		String date = c.getString(TAG_DATE);
                		String course = c.getString(TAG_COURSE);
                		// Day, month and year are two digits at offsets 0, 3 and 6, so "25/12/13"
                		// becomes "131225". A DATE with fewer than 8 characters throws
                		// StringIndexOutOfBoundsException into doInBackground.
                		String sort = date.substring(6, 8).concat(date.substring(3, 5)).concat(date.substring(0, 2));

                		// Logs each row's link at info level.
                		Log.i("MESSAGE NUMERO INSCRITS : ", url);
                		
                		HashMap<String, String> map = new HashMap<String, String>();
                		map.put(TAG_DP, dp);
                		map.put(TAG_URL, url);
                		map.put(TAG_DATE, date);
                		map.put(TAG_COURSE, course);
                		map.put(TAG_SORT, sort);
                		
                		listItem.add(map);
        		    }
        		}
			} catch (JSONException e) {
				afficheMsgErr("JSONException");
			}
        }
    }
}
