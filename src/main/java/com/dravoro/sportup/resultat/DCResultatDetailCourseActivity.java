/*
 * Shows one race's ranking as a paged list, downloaded as JSON on background threads. onCreate
 * starts two AsyncTasks. DownloaderResultatTask calls loadResultat to read the race's total count,
 * which downloaderResultatFinished stores in nbResultat and the title. DownloaderAsyncTask calls
 * loadClassement to fill listItem with one page of rows, which downloaderFinished sorts and binds
 * to the list. The back and next buttons move the offset pos by the page size pas, and the search
 * field sets modeSearch; each of these replaces listItem and reruns DownloaderAsyncTask under the
 * shared progressDialog, and a tapped row is copied into a ResultatCoureurDTO and opened in
 * DCResultatCoureurActivity.
 */
package com.dravoro.sportup.resultat;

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
import android.widget.ListView;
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

public class DCResultatDetailCourseActivity   extends SherlockListActivity {
		 
	/**
	 * Latest ranking download; it is replaced on each page change or search, so onDestroy cancels
	 * only the most recent one.
	 */
	private DownloaderAsyncTask task;
	
	/**
	 * Count download, started once in onCreate.
	 */
	private DownloaderResultatTask taskResult;
	
	/**
	 * Total number of results, set by downloaderResultatFinished; it stays 0 until that task ends,
	 * so the next button does nothing before the count is known.
	 */
	int nbResultat ;
	
	/**
	 * Shared by every ranking download: shown before each start and dismissed in
	 * DownloaderAsyncTask.onPostExecute; onDestroy dismisses it too, which relies on onCreate
	 * having created it.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Cancelling means onPostExecute does not run for these tasks, so no dialog or list update
	 * reaches an ended activity.
	 */
	public void onDestroy() {
	    super.onDestroy();    // Always call the superclass method first
	    progressDialog.dismiss();

		if (task != null) {
			task.cancel(true);	
		} 
		if (taskResult != null) {
			taskResult.cancel(true);
		}
	}
	
	protected ImageButton back ;
	protected ImageButton next ;
	protected ImageButton button ;
	
	private EditText search;
		
	/**
	 * JSON field names read from the server, also used as the keys of each row map and as the
	 * adapter's columns.
	 */
	private static final String TAG_CAT = "CAT";
	private static final String TAG_GENERAL = "GENERAL";
	private static final String TAG_DOSSARD = "DOSSARD";
	private static final String TAG_TEMPS = "TEMPS";
	private static final String TAG_NOM = "NOM";
    private static final String TAG_PRENOM = "PRENOM";
    private static final String TAG_NB_RESULTAT = "NB_RESULTAT";
    private static final String TAG_TOTAL_CAT = "TOTAL_CAT";
    private static final String TAG_CLASS_CAT = "CLASS_CAT";
    private static final String TAG_SORT = "SORT";
    private static final String TAG_CLUB = "CLUB";
    private static final String TAG_LIBRE1 = "LIBRE1";
    private static final String TAG_LIBRE2 = "LIBRE2";
    private static final String TAG_LIBRE3 = "LIBRE3";
    private static final String TAG_LIBRE4 = "LIBRE4";
    private static final String TAG_LIBRE5 = "LIBRE5";

    /**
     * Intent extra keys; number identifies the race and is appended to every request URL, while
     * evenement and course are only passed on to the detail screen.
     */
    public static final String ARG_NUMBER = "number";
    public static final String ARG_EVENEMENT = "evenement";
    public static final String ARG_COURSE = "course";
    /**
     * Replaced in onCreate by the number extra.
     */
    String mCurrentNum = new String();
    
   

    
    /**
     * Page size, set to NBRESULT in onCreate and sent as the pas parameter.
     */
    int pas;
    
    /**
     * Offset of the first row of the current page, sent as debut; it starts at 0 and only moves by
     * pas, so it stays a multiple of pas.
     */
    int pos;
    
    
    public static final int NBRESULT = 100;

        /**
         * Rows from loadResultat; only the first one is read.
         */
        ArrayList<HashMap<String, String>> listResultat;
        /**
         * Rows of the page being loaded and, after downloaderFinished, the adapter's data.
         */
        ArrayList<HashMap<String, String>> listItem;
        /**
         * Search text, or null for the paged ranking.
         */
        private String modeSearch = null;
        
 
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);   
            this.mCurrentNum = (String) getIntent().getSerializableExtra(ARG_NUMBER);
        
            setContentView(R.layout.resultat_course_view);
        	
        	// With the orientation fixed, turning the device does not restart the activity and
        	// rerun both downloads.
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);        	
        	this.setTitle(R.string.Resultat_menu);

      	  getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      	  getSupportActionBar().setDisplayShowHomeEnabled(false);  
			
		    this.search = (EditText)findViewById(R.id.search);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
			Drawable dr = getResources().getDrawable(R.drawable.ic_action_search);
			// The cast requires the search icon resource to be a bitmap; the copy is scaled to 30
			// by 30 pixels and placed at the field's left.
			Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
			Drawable searchIcon = new BitmapDrawable(getResources(),Bitmap.createScaledBitmap(bitmap, 30, 30, true));
			search.setCompoundDrawablesWithIntrinsicBounds(searchIcon, null, null, null);
			
			search.setOnKeyListener(new View.OnKeyListener() {
	            public boolean onKey(View v, int keyCode, KeyEvent event) {
	                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&(keyCode == KeyEvent.KEYCODE_ENTER)) {
	                   
	                	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	             		imm.hideSoftInputFromWindow(search.getWindowToken(), 0);                
	             		// A non-null modeSearch switches loadClassement to the search URLs, which carry
	             		// neither pos nor pas. It is never reset to null here, so later back and
	             		// next presses reissue the same search.
	             		modeSearch = search.getText().toString() ;
          				// A fresh list is needed because loadClassement appends to listItem; reusing it
          				// would mix the old page into the new one.
          				listItem = new ArrayList<HashMap<String, String>>();
	               	    progressDialog.show();
	        			task = new DownloaderAsyncTask();
	        			task.execute();
	                    return true;
	                }
	            return false;
	            }
	        });
			
			back = (ImageButton) findViewById(R.id.buttonBack);
			back.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	
	            	// With pas 100, pos 200 goes to 100 and then to 0; at 0 the test fails and
	            	// nothing is loaded.
	            	if(pos >= pas ){
	            		// page précédente
	            		pos = pos - pas;
	            		
	            		listItem = new ArrayList<HashMap<String, String>>();
	               	    progressDialog.show();
	        			task = new DownloaderAsyncTask();
	        			task.execute();
	            	}
	            }
	        });
			next = (ImageButton) findViewById(R.id.buttonNext);
			next.setOnClickListener(new View.OnClickListener() { 	            
	            public void onClick(View v) {
	           	
	            	// With nbResultat 250, pos goes 0, 100, 200; from 200 the sum 300 is not below
	            	// 250, so the button stops there.
	            	if(pos + pas < nbResultat){
	            		pos = pos + pas;
	            		listItem = new ArrayList<HashMap<String, String>>();
	               	    progressDialog.show();
	        			task = new DownloaderAsyncTask();
	        			task.execute();
	            	}
	            }
	        });		 			
			
            // It must exist before DownloaderAsyncTask starts, since that task's onPostExecute
            // dismisses it; the listeners above only fire after onCreate returns.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setInverseBackgroundForced(true);
            progressDialog.show();
            
            listItem = new ArrayList<HashMap<String, String>>();
            listResultat = new ArrayList<HashMap<String, String>>();
            
            pas = NBRESULT;
            pos = 0;
            
			// Neither task waits for the other; the rows do not depend on nbResultat, which only
			// gates the next button and sets the title.
			taskResult = new DownloaderResultatTask();
			taskResult.execute();
            
			task = new DownloaderAsyncTask();
			task.execute();			
        }
        
		/**
		 * The Up arrow enabled in onCreate goes through onBackPressed, so it gets the same
		 * slide-out animation.
		 */
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean ok ;
			switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				ok = true;
			break;
			default:
				ok =  super.onOptionsItemSelected(item);
			}
			return ok;
		}	
		
		@Override
		public void onBackPressed() {
			finish();
			// Called after finish so the closing screen uses these animations instead of the
			// default one.
			overridePendingTransition(R.anim.slide_off, R.anim.slide_right);
		}
 


   @Override
   public void onListItemClick(ListView l, View v, int position, long id) {

		// The row is read from the adapter: listItem is already the next load's list.
		@SuppressWarnings("unchecked")
		HashMap<String, String> map =  (HashMap<String, String>) l.getItemAtPosition(position);
		
		// Combines the tapped row with the event and race extras and the total count for
		// DCResultatCoureurActivity.
		ResultatCoureurDTO resultatCoureurDTO = new ResultatCoureurDTO();
		resultatCoureurDTO.setEvenement((String) getIntent().getSerializableExtra(ARG_EVENEMENT));
		resultatCoureurDTO.setCourse((String) getIntent().getSerializableExtra(ARG_COURSE));
		// Each get must find its key; a missing key throws on toString. loadClassement stores every key
		// read here, and NOM already holds the first name appended.
		resultatCoureurDTO.setCat((map.get(TAG_CAT)).toString());
		resultatCoureurDTO.setDossard((map.get(TAG_DOSSARD)).toString());
		resultatCoureurDTO.setGeneral((map.get(TAG_GENERAL)).toString());
		resultatCoureurDTO.setLibre1((map.get(TAG_LIBRE1)).toString());
		resultatCoureurDTO.setLibre2((map.get(TAG_LIBRE2)).toString());
		resultatCoureurDTO.setLibre3((map.get(TAG_LIBRE3)).toString());
		resultatCoureurDTO.setLibre4((map.get(TAG_LIBRE4)).toString());
		resultatCoureurDTO.setLibre5((map.get(TAG_LIBRE5)).toString());
		resultatCoureurDTO.setNom((map.get(TAG_NOM)).toString());
		resultatCoureurDTO.setSorts((map.get(TAG_SORT)).toString());
		resultatCoureurDTO.setTemps((map.get(TAG_TEMPS)).toString());
		resultatCoureurDTO.setClass_cat((map.get(TAG_CLASS_CAT)).toString());
		resultatCoureurDTO.setTotal_cat((map.get(TAG_TOTAL_CAT)).toString());
		resultatCoureurDTO.setCat((map.get(TAG_CAT)).toString());
		resultatCoureurDTO.setNbResultat(nbResultat);
		resultatCoureurDTO.setClub((map.get(TAG_CLUB)).toString());
		
		Intent intent = new Intent(this, DCResultatCoureurActivity.class);
		intent.putExtra("ResultatCoureurDTO", resultatCoureurDTO);
		startActivityForResult(intent, 1);

		overridePendingTransition(R.anim.slide_left, R.anim.slide_off);
	}	
        
        /**
         * Runs loadClassement off the UI thread, then, back on it, hides the dialog and shows the
         * page.
         */
        private class DownloaderAsyncTask extends AsyncTask<Void, Void, Void> {

		String error = null;

		protected Void doInBackground(Void... params) {
                
                try {
                        loadClassement();
                } catch (Exception e) {
                        // Only exceptions that escape loadClassement land here, such as a
                        // NumberFormatException from a non-integer GENERAL; fetch failures are
                        // caught inside it. An exception with a null message leaves error null, so
                        // that case is handled as a success.
                        this.error = e.getMessage();
                }

                return null;
        }

        protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                
                progressDialog.dismiss();

                if (this.error != null) {
                	// Only a message equal to the error string resource gets a dialog; any other
                	// error leaves the previous adapter and its rows on screen.
                	if (error.equals(getString(R.string.error))) {
            			new AlertDialog.Builder(DCResultatDetailCourseActivity.this).setMessage(getString(R.string.Aucun)).setNeutralButton("Fermer", null).show();
            		}
             } else {
                     // When the fetch failed, loadClassement has already shown its own dialog and
                     // returned with listItem empty, so an empty list is shown.
                     downloaderFinished();
             }
        }
}
        
        private void downloaderFinished() {                
            
            // org.json keeps no key order, so rows arrive in arbitrary order; comparing the padded
            // SORT values restores rank order, for example "0007" before "0042" before "0123".
            // Every row has SORT because loadClassement always puts it.
            Collections.sort(listItem, new Comparator<HashMap<String, String>>() {                
                   public int compare(final HashMap<String, String> e1,
                           final HashMap<String, String> e2) {
                        	return e1.get(TAG_SORT).compareTo(e2.get(TAG_SORT));
                   }
           });  
           
            // Each row shows GENERAL, NOM (name and first name) and TEMPS; the adapter holds this
            // listItem, so a later load that replaces listItem changes nothing on screen until it
            // calls this method again.
            SimpleAdapter adapter = new SimpleAdapter(this, 
                            listItem, R.layout.list_item_resultat_course,
                            new String[] {TAG_GENERAL,TAG_NOM, TAG_TEMPS}, new int[] {
                            		 R.id.classement, R.id.name, R.id.time });
                
            this.setListAdapter(adapter);
           
            
        }    
        
       
        /**
         * Fetches the race total once, off the UI thread, then updates nbResultat and the title.
         */
        private class DownloaderResultatTask extends AsyncTask<Void, Void, Void> {
   		 
        	String error = null;
            @Override
            protected Void doInBackground(Void... params) {
                 
                try {
                    loadResultat();
                } catch (Exception e) {
                    // Fetch failures are caught inside loadResultat, so this sees exceptions that
                    // escape it.
                    this.error = e.getMessage();
                }
                return null;
            }
 
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                
                if (this.error != null) {
                	DCResultatDetailCourseActivity.this.afficheMsgErr(getString(R.string.Impossible));
                } else {
                	// downloaderResultatFinished reads the first entry of listResultat, so
                	// loadResultat must have added at least one row.
                	downloaderResultatFinished();
                }
       
            }
         }    
        
    	/**
    	 * Chooses the search kind in loadClassement: "123" and "1.5" count as numbers, and so does
    	 * " 12 " because parseDouble ignores surrounding whitespace, while "abc" does not.
    	 */
    	public boolean isNumeric(String s) {
    	    try {
    	        Double.parseDouble(s);
    	        return true;
    	    } catch (Exception e) {
    	        return false;
    	    }
    	}
    	
        private void afficheMsgErr(final String msg) {
        	// Also called from the download thread: the dialog is shown on the UI thread.
        	runOnUiThread(new Runnable() {
        		public void run() {
        			new AlertDialog.Builder(DCResultatDetailCourseActivity.this).setTitle("Erreur").setMessage(msg).setNeutralButton("Fermer", null).show();
        		}
        	});
        }
        
    	/**
    	 * Runs on the download thread, so its dialogs go through afficheMsgErr. It builds one of
    	 * three URLs from modeSearch: null gives the paged ranking, numeric text a bib number
    	 * search, and any other text a name search.
    	 */
    	private void loadClassement() {
    			
    		JSONParser jParser = new JSONParser();  
    		
    		JSONObject json = null;
    		try {
    			String url = null;
    			if(this.modeSearch == null){
    				// With pas 100 and pos 200 the URL ends in the race number followed by
    				// "&pas=100&debut=200".
    				url = getString(R.string.RESULTATDETAILURL)+this.mCurrentNum+"&pas="+this.pas+"&debut="+this.pos;
    			}else if(isNumeric(this.modeSearch)){
    				// The search text is URL-encoded as UTF-8 so that spaces and accented letters
    				// survive in the query.
    				url = getString(R.string.RESULTATDOSSARD)+this.mCurrentNum+"&SEARCH_DOSSARD="+URLEncoder.encode(this.modeSearch, "UTF-8");
    			}else{
    				url = getString(R.string.RESULTATNOM)+this.mCurrentNum+"&SEARCH_NOM="+URLEncoder.encode(this.modeSearch, "UTF-8");
    			}
    			// Any failure here shows a dialog and leaves json null, so no rows are added.
    			json = jParser.getJSONFromUrl(url);
    		} catch (JSONException e) {
    			afficheMsgErr("JSONException");
			} catch (UnsupportedEncodingException e) {
				afficheMsgErr("UnsupportedEncodingException");
			} catch (ClientProtocolException e) {
				afficheMsgErr("ClientProtocolException");
			} catch (IOException e) {
				afficheMsgErr(getString(R.string.Impossible));				
			}catch (Exception e) {
				afficheMsgErr(getString(R.string.Impossible));				
			}    		
    		
    		if(json != null){
    		
    			try {
    		            
					Iterator<?> keys = json.keys();

					while (keys.hasNext()) {
					    String key = (String) keys.next();
					    // Each object value becomes one row; any other top-level value is skipped.
					    if (json.get(key) instanceof JSONObject) {
					    	
					    	JSONObject item = json.getJSONObject(key);
					    
					    	// Every field is required: a missing one throws JSONException, which
					    	// ends the loop and shows a dialog, while rows added before it stay in
					    	// listItem.
					    	String num = item.getString(TAG_GENERAL);
					    	String dossard = item.getString(TAG_DOSSARD);
					    	String temps = item.getString(TAG_TEMPS);
					    	String nom = (item.getString(TAG_NOM));
					    	String prenom = (item.getString(TAG_PRENOM));
					    	// NOM in the row map holds the name and first name joined by a space.
					    	nom = nom + " "+ prenom;
					    	
					    	String total_cat = (item.getString(TAG_TOTAL_CAT));
					    	String cat = item.getString(TAG_CAT);
					    	String class_cat = (item.getString(TAG_CLASS_CAT));
					    	String libre1 = item.getString(TAG_LIBRE1);
					    	String libre2 = item.getString(TAG_LIBRE2);
					    	String libre3 = item.getString(TAG_LIBRE3);
					    	String libre4 = item.getString(TAG_LIBRE4);
					    	String libre5 = item.getString(TAG_LIBRE5);
					    	String club = (item.getString(TAG_CLUB));


					    	
					    	// Zero-pads the rank to four digits so that string comparison in
					    	// downloaderFinished gives numeric order. For example "7" becomes
					    	// "0007", "42" becomes "0042" and "123" becomes "0123", while 1000 and
					    	// above stay unpadded. A non-integer GENERAL throws out of loadClassement,
					    	// so the task records the message and skips downloaderFinished.
					    	String sort = num ;
					    	 if (Integer.parseInt(num)<10){
					    		 sort = "000"+num ;
					    		}else if ( (Integer.parseInt(num)>9) && (Integer.parseInt(num)<100) ){
					    		 sort = "00"+num ;
					    		}else if ( (Integer.parseInt(num)>99) && (Integer.parseInt(num)<1000) ){
					    		 sort = "0"+num ;
					    		}
					    	Log.d("MESSAGE NUMERO : ", num);
    			
					    	HashMap<String, String> map = new HashMap<String, String>();

					    	map.put(TAG_GENERAL, num);
					    	map.put(TAG_DOSSARD, dossard);
					    	map.put(TAG_TEMPS, temps);
					    	map.put(TAG_NOM, nom);
					    	map.put(TAG_TOTAL_CAT, total_cat);
					    	map.put(TAG_CAT, cat);
					    	map.put(TAG_CLASS_CAT, class_cat);
					    	map.put(TAG_LIBRE1, libre1);
					    	map.put(TAG_LIBRE2, libre2);
					    	map.put(TAG_LIBRE3, libre3);
					    	map.put(TAG_LIBRE4, libre4);
					    	map.put(TAG_LIBRE5, libre5);
					    	map.put(TAG_SORT, sort);
							map.put(TAG_CLUB, club);
							
					    	// Appends to listItem, which every caller replaces with an empty list
					    	// before starting the task.
					    	listItem.add(map);
					    	

					    }
					}

    			} catch (JSONException e) {
    				afficheMsgErr("JSONException");
    			}
    		}
    	}
    	
    	/**
    	 * For NB_RESULTAT "250", nbResultat becomes 250 and the title becomes the menu title
    	 * followed by " (total : 250)"; a non-integer count throws NumberFormatException here on
    	 * the UI thread.
    	 */
    	private void downloaderResultatFinished() {
                    	
			HashMap<String, String> map = listResultat.get(0);
			
			nbResultat = Integer.parseInt(map.get(TAG_NB_RESULTAT).toString());
			String title = getString(R.string.Resultat_menu) + " (total : "+ map.get(TAG_NB_RESULTAT).toString() +")"; 
			this.setTitle(title);
			
		}    
    	
        /**
         * Same fetch and error handling as loadClassement, but with a single URL built only from
         * the race number; each object value adds a map holding just NB_RESULTAT.
         */
        private void loadResultat() {
    		JSONParser jParser = new JSONParser();  

    		JSONObject json = null;
    		try {
    			String url = getString(R.string.RESULTATCOURSEURL)+this.mCurrentNum;
    			json = jParser.getJSONFromUrl(url);
    		} catch (JSONException e) {
    			afficheMsgErr("JSONException");
			} catch (UnsupportedEncodingException e) {
				afficheMsgErr("UnsupportedEncodingException");
			} catch (ClientProtocolException e) {
				afficheMsgErr("ClientProtocolException");
			} catch (IOException e) {
				afficheMsgErr(getString(R.string.Impossible));				
			}catch (Exception e) {
				afficheMsgErr(getString(R.string.Impossible));				
			}    		
    		
    		if(json != null){
    		
    			try {
    		            
					Iterator<?> keys = json.keys();

					while (keys.hasNext()) {
					    String key = (String) keys.next();
					    if (json.get(key) instanceof JSONObject) {
					    	
					    	JSONObject item = json.getJSONObject(key);

					    	// NB_RESULTAT is required in each object; a missing one throws
					    	// JSONException, which ends the loop and shows a dialog.
					    	String nb_resultat = item.getString(TAG_NB_RESULTAT);
					    	HashMap<String, String> map = new HashMap<String, String>();

					    	map.put(TAG_NB_RESULTAT, nb_resultat);
					    	listResultat.add(map);
					    }
					}

    			} catch (JSONException e) {
    				afficheMsgErr("JSONException");
    			}
    		}
		}       
        
}
