/*
 * Downloads a JSON list of registrations on a background task, turns each object in it into a row
 * map, and shows the rows newest first in a ListView. Tapping a row opens its BI link through
 * ACTION_VIEW. onCreate starts the task, the task fills listItem off the UI thread, and
 * onPostExecute sorts and binds the list on the UI thread, so only one thread touches listItem at
 * a time. Fetch and parse errors surface as AlertDialogs posted to the UI thread.
 */
package com.dravoro.sportup.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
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

public class DCPlusDetailInscrire extends Activity {
	private ListView listView;
	/**
	 * Row maps keyed by the TAG_ constants. Only loadInscriptions fills them; the adapter and the
	 * click handler read them.
	 */
	ArrayList<HashMap<String, String>> listItem;

	private DownloaderAsyncTask task;
	/**
	 * Each key names both a field of the JSON objects and the key that field's value is stored
	 * under in a row map.
	 */
	private static final String TAG_DP = "DP";
	private static final String TAG_URL = "BI";
	private static final String TAG_SORT = "SORT";
	private static final String TAG_DATE = "DATE";
	private static final String TAG_COURSE = "COURSE";
	private static final String TAG_DEP = "DEP";
	private static final String TAG_LIEU = "LIEU";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Has to come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.plus_detail_list);
		
		ImageView icon = (ImageView)findViewById(R.id.icon);
		icon.setImageResource(R.drawable.ic_calendrier);
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(getString(R.string.inscrire));

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		
		listView = (ListView) this.findViewById(R.id.list);
		
		listItem = new ArrayList<HashMap<String, String>>();

		task = new DownloaderAsyncTask();
		task.execute();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (task != null) {
			// The download started in onCreate ends with the activity. Cancelling with true
			// interrupts a running download, and onPostExecute will not run for a cancelled task.
			task.cancel(true);
		}
	}


	private void downloaderFinished() {
        // SORT holds yymmdd, so string order is date order within one century, and the reverse
        // that follows puts the latest date first.
        Collections.sort(listItem, new Comparator<HashMap<String, String>>() {
	        public int compare(HashMap<String, String> article1, HashMap<String, String> article2) {
	        	return article1.get(TAG_SORT).compareTo(article2.get(TAG_SORT));
	        }
	     });
		
        Collections.reverse(listItem);
        // Create a new ListView adapter
        SimpleAdapter adapter = new SimpleAdapter(this, listItem, R.layout.list_item_inscrits, new String[] {TAG_COURSE, TAG_DATE, TAG_DP}, new int[] {R.id.titre, R.id.date, R.id.texte});
        
        // Set the ListView adapter
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The adapter shows listItem in its sorted order, so the clicked position indexes
				// the same map.
				HashMap<String, String> map = listItem.get(position);
				
				Intent webLink = new Intent(Intent.ACTION_VIEW);
				webLink.setData(Uri.parse(map.get("BI")));
				startActivity(webLink);
			}
		});
	}
	
	/**
	 * Runs loadInscriptions off the UI thread. An exception that escapes it is kept and turned into one
	 * dialog in onPostExecute.
	 */
	private class DownloaderAsyncTask extends AsyncTask<Void, Void, Void> {
		
	    private String error = null;
	    
	    @Override
	    protected Void doInBackground(Void... params) {
	    	try {
				// loadInscriptions catches its own fetch and parse errors. Only exceptions it lets
				// through reach here, such as one from a DATE too short for the substring calls.
				loadInscriptions();
			} catch (Exception e) {
				error = e.getMessage();
			}

	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	        super.onPostExecute(result);
	        
	        if (error != null) {
	        	// Shows the generic message; the stored error text only decides which branch runs.
	        	afficheMsgErr(getString(R.string.Impossible));
	        } else {
	        	downloaderFinished();
	        }
	    }	
	    
	}

	private void afficheMsgErr(final String msg) {
		// Also called from the download thread: the dialog is shown on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(DCPlusDetailInscrire.this);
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
			// A failed fetch leaves json null, so no rows are added. The task then ends without an
			// error and binds an empty list behind the dialog.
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
        		    
        		    // Only values that are objects become rows; any other top-level value is
        		    // skipped.
        		    if (json.get(key) instanceof JSONObject) {
        		    	JSONObject c = json.getJSONObject(key);

                		// getString throws JSONException when a field is missing, which ends the
                		// loop. Rows already added are kept and still shown.
                		String lieu = c.getString(TAG_LIEU);
                		String dep = c.getString(TAG_DEP);
                		// For example, DEP "A" and LIEU "B" give "(A-B)".
                		String dp = "("+dep+"-"+lieu+")";
                		String url = c.getString(TAG_URL);
                		String date = c.getString(TAG_DATE);
                		String course = c.getString(TAG_COURSE);
                		// Reads DATE as a two-digit day, month and year at offsets 0, 3 and 6, so
                		// "25/12/13" gives "131225". A DATE shorter than 8 characters throws
                		// StringIndexOutOfBoundsException, which escapes to doInBackground and
                		// leads to the error dialog.
                		String sort = date.substring(6, 8).concat(date.substring(3, 5)).concat(date.substring(0, 2));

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

	@Override
    public void onBackPressed() {
		finish();
		// Runs after finish, so the slide animation applies to leaving this screen.
		overridePendingTransition(R.anim.slide_off, R.anim.slide_right);
    }

}
